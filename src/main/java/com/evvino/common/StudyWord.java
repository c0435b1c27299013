/*
 * Runs one vocabulary study session for a book. It loads the words due for review from the two
 * previous sessions and up to studyTotal unlearned words, then hands them out one at a time
 * through GetNextWord in three states: review old words, learn a group of ten new words, then
 * review that group, cycling states 2 and 3 until every group is done. Before moving on,
 * SavePreWeight turns the answers recorded through SetOperate into a weight for the word just
 * shown. SaveWordsData then stamps learned words with the session number and writes both lists
 * back. The five-argument constructor followed by InitData sets up everything GetNextWord reads.
 */
package com.evvino.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StudyWord {
	
	int bookId,contentId,groupCount,studyTotal;
	/**
	 * Number of the session being studied: one more than the highest cnt stored for the book, so 1
	 * means no session has been saved yet; SaveWordsData writes it into each learned word, while
	 * unlearned words keep cnt 0.
	 */
	Integer cnt;
	String currentWordID="";
	DbUtils db;
	int groupIndex=0;//第几次学习
	/**
	 * Position in the list of the current state; after each returned word it points one past that
	 * word, so it equals the list size while the last word is on screen.
	 */
	int index=0;
	int state=1;//状态  1-复习旧单词 2-学习新单词（复习同时）3-复习新单词
	/**
	 * Progress counters for the tips; the cur counts rise when the next word is requested, so they
	 * count finished words, one behind the word on screen.
	 */
	int allNewWordCnt=0,allReStudyWordCnt=0,curNewWordCnt=0,curReStudyWordCnt=0;
	List<WordInfo> allStudyWords,allReStudyWords;//一天需要背完的单词，今天需要复习的旧单词
	ArrayList<WordInfo> currentStudyNewWords=new ArrayList<>();//当前一组要学习的新单词
	ArrayList<WordInfo> currentReStudyNewWords=new ArrayList<>();
	ArrayList<WordInfo> currentReStudyOldWords=new ArrayList<>();
	/**
	 * Words are picked in this order of weights, so a weight listed twice (4 and 5) is reviewed
	 * twice and weight 0 not at all; the old-word order also leaves out weight 1.
	 */
	int [] weightReStudyNew={1,5,4,3,2,4,5};
	int [] weightReStudyOld={5,4,3,2,4,5};
	/**
	 * Slot 0 holds the state the current word was shown in, written by SetOperate(FLAG_INIT,
	 * state); slots 1-4 hold the answers given on that word, and all slots are zeroed once its
	 * weight is saved.
	 */
	int [] operateRecords={0,0,0,0,0};//1-know 2-know some 3-not
	 public static final int FLAG_KNOW=1;
	 public static final int FLAG_KNOW_SOME=2;
	 public static final int FLAG_NOT_KNOW=3;
	 public static final int FLAG_INIT=0;
	 public static final int FLAG_RESTUDY_OLD_WORDS=1;
	 public static final int FLAG_STUDY_NEW_WORDS=2;
	 public static final int FLAG_RESTUDY_NEW_WORDS=3;
	 Context context;
	 public static final int FLAG_DO_WRONG=1;
	 public static final int FLAG_DO_RIGHT=2;
	 ArrayList<HashMap<String, String>> listAll;
	 /**
	  * Size of one group of new words learned before that group is reviewed.
	  */
	 static final int PER_WORD_NUMS=10;
	 static final int WEIGHT_1=1;
	 static final int WEIGHT_2=2;
	 static final int WEIGHT_3=3;
	 static final int WEIGHT_4=4;
	 static final int WEIGHT_5=5;
	 
	 public String GetNewStudyTip(){
		 return String.format("新单词：%d/%d",curNewWordCnt,allNewWordCnt);
	 }
	 
	 public String GetRestudyTip(){
		 return String.format("复习：%d/%d",curReStudyWordCnt,allReStudyWordCnt);
	 }

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public ArrayList<WordInfo> getCurrentStudyNewWords() {
		return currentStudyNewWords;
	}

	public void setCurrentStudyNewWords(ArrayList<WordInfo> currentStudyNewWords) {
		this.currentStudyNewWords = currentStudyNewWords;
	}



	/**
	 * Stores inputs only; nothing is loaded until InitData. When contendId is 0, the entries of
	 * list with collect "1" choose the content ids that new words are drawn from.
	 */
	public StudyWord(int bookId,int contendId,int studyTotal,ArrayList<HashMap<String,String>> list,Context context)
	{
		this.bookId=bookId;
		this.contentId=contendId;
		this.studyTotal=studyTotal;
		this.context=context;
		this.listAll=list;
	
		
	}
	
	/**
	 * Sets up old-word review with contentId 0; new words are not loaded, so the new-word group
	 * stays empty.
	 */
	public StudyWord(int bookId,Context context)
	{
		this.bookId=bookId;
		this.context=context;
	
		this.contentId=0;
		db=DbUtils.create(context);
		try {
				db.createTableIfNotExist(WordInfo.class);
			} catch (DbException e) {
			e.printStackTrace();
			}
		
			
		cnt=GetCurrentCnt();
		
		
		if(cnt ==1 ){
			state = 2;//只有第一天可以直接进入学习新单词模式
		}else{
			state = 1;
		}
		
		GetAllReStudyWords();
		GetCurrentReStudyOldWords();
	}

	/**
	 * Opens the database and its table without a book or session; GetAllCompleteWordCnt needs
	 * nothing more, while methods reading cnt need InitData.
	 */
	public StudyWord(Context context)
	{
		
		this.context=context;
		db=DbUtils.create(context);
		try {
				db.createTableIfNotExist(WordInfo.class);
			} catch (DbException e) {
			e.printStackTrace();
			}
			
	}

	/**
	 * Order matters: cnt must be known before the review query and the state choice, the old-word
	 * count may move state to 2, and the new-word list must be loaded before its first group is
	 * cut.
	 */
	public void InitData()
	{
		db=DbUtils.create(this.context);
		try {
				db.createTableIfNotExist(WordInfo.class);
			} catch (DbException e) {
			e.printStackTrace();
			}
			
		cnt=GetCurrentCnt();
		
		
		if(cnt ==1 ){
			state = 2;//只有第一天可以直接进入学习新单词模式
		}else{
			state = 1;
		}
		
		GetAllReStudyWords();
		GetCurrentReStudyOldWords();
		GetAllStudyWords();
		GetCurrentStudyNewWords();
	}

	
	public int GetAllCompleteWordCnt(){//累计学过的单词数量
		int allWords=0;
		try {
			// Counts words stamped by any saved session in every book, as no book filter is
			// applied; an error gives 0.
			List<WordInfo> allList=	db.findAll(Selector.from(WordInfo.class).where("cnt","!=",0));
			allWords=allList.size();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return allWords;
	}

	public int GetRecentCompleteWordCnt()//最近一次完成的数量
	{
		int allWords=0;
		// Session 1 has no earlier session to count.
		if(cnt ==1 )
			return 0;
		
		try {
			List<WordInfo> allList=	db.findAll(Selector.from(WordInfo.class).where("cnt","=",cnt-1).and("book_id","=",bookId));
			allWords=allList.size();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return allWords;
	}
	
	public int GetCompleteWordTime()//学了多少次
	{
		
		return cnt - 1;
	}

	public int GetReStudyOldWordsCnt(){//显示最近需要复习的旧单词数
		return allReStudyWordCnt;
		
	}
	
	/**
	 * Takes the book's row with the highest cnt (findFirst on descending order) and adds one, e.g.
	 * highest 3 gives session 4; a database error yields 0.
	 */
	private int GetCurrentCnt(){//最新一次要完成的cnt
		try {
				WordInfo word=db.findFirst(Selector.from(WordInfo.class).where("book_id","=",bookId).orderBy("cnt",true));
				return word.cnt+1;
			} catch (DbException e) {
				e.printStackTrace();
				return 0;
			}
	}

	private void GetAllStudyWords(){//最近一次要学习的单词
		
		if(contentId==0){
			int itemCnt =0;
			// With contentId 0, new words come from every listAll entry flagged collect "1"; the
			// list is walked twice, first to size the id array, then to fill it.
			for(HashMap<String, String> item:listAll){
		        if(item.get("collect").equalsIgnoreCase("1"))
		        {
		        	itemCnt++;
		        }	
				}
			
			if(itemCnt>0){
			int[] items= new int[itemCnt]; 
			int n = 0;
			for(HashMap<String, String> item:listAll){
		        if(item.get("collect").equalsIgnoreCase("1"))
		        {
		        	items[n] = Integer.valueOf(item.get("id"));
		        	n++;
		        }	
				}
			
			try { 
				// Only unlearned words (cnt 0) are taken, at most studyTotal of them.
				allStudyWords=db.findAll(Selector.from(WordInfo.class).where("book_id", "=", bookId).and("cnt", "=", 0).and("content_id", "in", items).limit(studyTotal));
			} catch (DbException e) {
				e.printStackTrace();
			}
			}else{
				allStudyWords = new ArrayList<>();
			}
		}else{		
		try { 
			allStudyWords=db.findAll(Selector.from(WordInfo.class).where("book_id", "=", bookId).and("cnt", "=", 0).and("content_id","=",contentId).limit(studyTotal));
		} catch (DbException e) {
			e.printStackTrace();
		}
		}
		
		// Groups of ten, rounded up: 23 words give 3 groups, 20 give 2, none gives 0.
		groupCount = allStudyWords.size()%PER_WORD_NUMS==0? allStudyWords.size()/PER_WORD_NUMS : allStudyWords.size()/PER_WORD_NUMS+1;
	    allNewWordCnt = allStudyWords.size();
		
	}
	
	private void GetCurrentStudyNewWords(){//获取当前需要学的新的一组单词
		currentStudyNewWords.clear();
		// Group groupIndex covers indexes groupIndex*10 to groupIndex*10+9, and the last group may be
		// short: with 23 words, group 2 is indexes 20-22.
		for(int i=groupIndex*PER_WORD_NUMS; i<(groupIndex+1)*PER_WORD_NUMS && i < allStudyWords.size(); i++){
			currentStudyNewWords.add(allStudyWords.get(i));
		}
	}
	
	private void GetCurrentReStudyNewWords(){//获取当前需要复习的新的一组单词
				
			this.currentReStudyNewWords.clear();
			// Scanning by weight order rather than by word makes a group with weights 5 and 1 play
			// back as the weight-1 word, then the weight-5 word twice.
			for(int i=0; i<weightReStudyNew.length; i++){
				for(WordInfo word : currentStudyNewWords){
					if(word.weight == weightReStudyNew[i]){
						currentReStudyNewWords.add(word);
					}
				}
			}
			// Added to, not replaced, so the review total grows with each group reviewed.
			allReStudyWordCnt += currentReStudyNewWords.size();
	}
	
	/**
	 * Session 2 reviews session-1 words with weight above 1; later sessions join session cnt-2
	 * words with weight above 2 and session cnt-1 words with weight above 1. Session 1 leaves the
	 * list unset, and a non-zero contentId limits both queries to that content.
	 */
	private void GetAllReStudyWords(){//最近一次要复习的旧单词
		if(contentId==0){
		if (cnt ==1 )//第一天
		{
			
		}
		else if (cnt==2)//第二天
		{
			try {
				allReStudyWords=db.findAll(Selector.from(WordInfo.class).where("book_id", "=", bookId).and("cnt", "=", cnt-1).and("weight",">",1));
			} catch (DbException e) {		
				e.printStackTrace();
			}
		}
		else if(cnt>2)//  大于2之后每天是前两天的单词
		{
			List<WordInfo> list1;
			List<WordInfo> list2;
			try {
				list1=db.findAll(Selector.from(WordInfo.class).where("book_id", "=", bookId).and("cnt", "=", cnt-2).and("weight",">",2));					
				list2=db.findAll(Selector.from(WordInfo.class).where("book_id", "=", bookId).and("cnt", "=", cnt-1).and("weight",">",1));
				
				allReStudyWords = new ArrayList<>();
				
				if(list1.size() > 0){
					for(WordInfo w : list1){
						allReStudyWords.add(w);
					}
				}
				
				if(list2.size() > 0){
					for(WordInfo w : list2){
						allReStudyWords.add(w);
					}
				}
				
			} catch (DbException e) {
				e.printStackTrace();
			}	
	       		
		 }
		}else{
			if (cnt ==1 )//第一天
		{
			
		}
		else if (cnt==2)//第二天
		{
			try {
				allReStudyWords=db.findAll(Selector.from(WordInfo.class).where("book_id","=",bookId).and("cnt","=",cnt-1).and("content_id","=",contentId).and("weight",">",1));
			} catch (DbException e) {		
				e.printStackTrace();
			}
		}
		else if(cnt>2)//  大于2之后每天是前两天的单词
		{
			List<WordInfo> list1;
			List<WordInfo> list2;
			try {
				list1=db.findAll(Selector.from(WordInfo.class).where("book_id", "=", bookId).and("cnt", "=", cnt-2).and("content_id","=",contentId).and("weight",">",2));					
				list2=db.findAll(Selector.from(WordInfo.class).where("book_id", "=", bookId).and("cnt", "=", cnt-1).and("content_id","=",contentId).and("weight",">",1));
				
				allReStudyWords = new ArrayList<>();
				
				if(list1.size() > 0){
					for(WordInfo w : list1){
						allReStudyWords.add(w);
					}
				}
				
				if(list2.size() > 0){
					for(WordInfo w : list2){
						allReStudyWords.add(w);
					}
				}
				
			} catch (DbException e) {
				e.printStackTrace();
			}	
	       		
		 }
		}
		
	}
	
	private void GetCurrentReStudyOldWords(){//获取当前需要复习的旧的单词集合
		if (cnt==1)//第一天
		{
			
		}
		else
		{
			// Expands the old words by weight order 5,4,3,2,4,5: words of weights 2 and 5 give the
			// sequence 5, 2, 5, while weight-1 words drop out.
			for(int i=0; i<weightReStudyOld.length; i++){
				for(WordInfo word : allReStudyWords){
					if(word.weight == weightReStudyOld[i]){
						currentReStudyOldWords.add(word);
					}
				}
			}
			// The total counts review plays, not distinct words, so a weight-5 word counts twice.
			allReStudyWordCnt = currentReStudyOldWords.size();
			
			if(allReStudyWordCnt == 0){//如果复习旧的单词为0，则直接进入背新的词环节
				state = 2;
			}
			
		}
	}
	
	
	
	/**
	 * Each call first saves the weight of the previous word in the state it was shown in, then
	 * moves on; null means nothing is left, either no new words after the old review or all groups
	 * finished.
	 */
	public WordInfo GetNextWord()//下一个
	{
		WordInfo nextWord = null;
		
		if(state == 1){//从复习旧单词开始
			SavePreWeight();
			SetOperate(FLAG_INIT, state);
			if(index == this.currentReStudyOldWords.size()){//复习旧单词到最后
				
				state = 2;
				SetOperate(FLAG_INIT, state);
				index = 0;
				// Counts the last old word as finished now that the next word is requested.
				this.curReStudyWordCnt++;
				if(this.currentStudyNewWords.isEmpty()){
					currentWordID = "";
					return null;
				}
				currentWordID = this.currentStudyNewWords.get(index).id;
				nextWord = this.currentStudyNewWords.get(index++);
				
			}else{
				
				// At index 0 no word of this list has been shown yet, so nothing is counted.
				if(index != 0){
					this.curReStudyWordCnt++;
				}
				currentWordID = this.currentReStudyOldWords.get(index).id;
				nextWord = this.currentReStudyOldWords.get(index++);
				
			} 
		}else if(state == 2){//学习新单词
			SavePreWeight();
			SetOperate(FLAG_INIT, state);
			if(index == currentStudyNewWords.size()){//学习新单词到最后
				if(currentStudyNewWords.isEmpty()){
					currentWordID = "";
					return null;
				}
				
				state = 3;
				SetOperate(FLAG_INIT, state);
				index = 0;
				// The group just learned is expanded by weight into its review list before the
				// first review word is returned.
				GetCurrentReStudyNewWords();
				this.curNewWordCnt++;
				currentWordID = this.currentReStudyNewWords.get(index).id;
				nextWord = currentReStudyNewWords.get(index++);
			}else{
				
				if(index != 0){
					this.curNewWordCnt++;
				}
				currentWordID = this.currentStudyNewWords.get(index).id;
				nextWord = this.currentStudyNewWords.get(index++);
				
			}
		}else{//复习新单词，完后再学一组新单词
			SavePreWeight();
			SetOperate(FLAG_INIT, state);
			if(index == currentReStudyNewWords.size()){//复习到最后
				state = 2;
				SetOperate(FLAG_INIT, state);
				index = 0;
				
				// groupIndex is 0-based, so with 3 groups, groups 1 and 2 still follow group 0.
				if(groupIndex < groupCount - 1){
					++groupIndex;
					GetCurrentStudyNewWords();
					
					this.curReStudyWordCnt++;
					this.currentWordID=this.currentStudyNewWords.get(index).id;
					nextWord=this.currentStudyNewWords.get(index++);
				}else{
					this.curReStudyWordCnt++;
					this.currentWordID="";
					nextWord = null;		
				}
			}else{	
				
				// Index is at least 1 here, since entering state 3 already returned index 0, so
				// every call finishes one reviewed word.
				this.curReStudyWordCnt++;
				currentWordID=currentReStudyNewWords.get(index).id;
				nextWord=(currentReStudyNewWords.get(index++));
				
			}
		}

		return nextWord;
	}
	
	public void SaveWordsData() throws DbException{
			Boolean bFindBoolean = false;
			int newCnt =0;
			// A new word counts as learned only if its history weight exceeds 10, which takes a
			// review digit added after learning (learned 4, reviewed 2 gives 24); others go back
			// to weight 0 and keep cnt 0 for a later session.
			for(WordInfo word : allStudyWords){
				
				if(word.getHistory_weight()>10){
					word.cnt=cnt;
					newCnt++;
					bFindBoolean = true;
				}
				else{
					word.setWeight(0);
					word.setHistory_weight(0);
				}
			}
			
			if(bFindBoolean){
				db.updateAll(allStudyWords);
				// Old-word history changes are written only when at least one new word was
				// learned.
				db.updateAll(this.allReStudyWords);
				  //实例化SimpleDateFormat对象，并指定格式
			    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			    //得到一个Date类型时间
			    Date date = new Date();
			    //将时间按照指定格式转换为字符串
			    String dateToday = sDateFormat.format(date);
			
			    SharedPreferences sp = context.getSharedPreferences("user.data", Context.MODE_PRIVATE); 
		 		SharedPreferences.Editor editor = sp.edit();
			    // Keeps a per-day total: if the stored date is today the new count is added (15
			    // stored plus 10 gives 25), otherwise the total restarts at newCnt.
			    String datePre = sp.getString("CurrentDate", "");
			    if(datePre.equalsIgnoreCase(dateToday))
			    {
			    	 editor.putString("CurrentDate", dateToday);
			    	 editor.putInt("CurrentCnt", sp.getInt("CurrentCnt", 0) + newCnt);
			    	 editor.commit();
			    }else{
			    	  editor.putString("CurrentDate", dateToday);
			    	  editor.putInt("CurrentCnt", newCnt);
			    	  editor.commit();
			    }
			    
			}
	}
	 
	private void ResetOperate(){
		for(int i=0; i<this.operateRecords.length; i++){
			this.operateRecords[i] = 0;
		}
	}
	
	/**
	 * Only the upper bound is checked; pos 0 holds the state, pos 1-4 the answers.
	 */
	public void SetOperate(int pos,int value)//pos position value 1-know 2-know some 3-not 0-init
	{
		if(pos<=this.operateRecords.length-1){
		this.operateRecords[pos]=value;	
		}
	}
	
	public int GetOperate(int pos)//pos position value 1-know 2-know some 3-not 0-init
	{
		if(pos>this.operateRecords.length-1){
		  return 0;	
		}else{
		return this.operateRecords[pos];
		}
	}
	
	/**
	 * In state 2 a first answer of know gives 1, not-know or none gives 5, and know-some looks at
	 * the next answers; in states 1 and 3 only slots 2 and 3 decide, giving 2, 3 or 4. Example:
	 * state 2 with answers 2, 1, 2 gives weight 3.
	 */
	private int GetCurrentWeight(){
		//根据本次操作记录计算权重 1-5
		
		int weight = 0;
		int word_state = this.operateRecords[FLAG_INIT];
		
		// A zeroed slot 0, as after ResetOperate, gives 0, so in states 1 and 3 a repeat save of
		// the same word adds nothing to its history.
		if(word_state == FLAG_INIT) return weight;//在本次列表中进行未复习操作即跳过
		
		if(word_state == FLAG_KNOW_SOME){
			int first_operate = this.operateRecords[1];
			if(first_operate == FLAG_KNOW){
				weight = WEIGHT_1;
			}else if(first_operate == FLAG_KNOW_SOME){
				if(this.operateRecords[2] == 2){
					weight = WEIGHT_2;
				}else if(this.operateRecords[2] == 1 && this.operateRecords[3] == 2){
					weight = WEIGHT_3;
				}else{
					weight = WEIGHT_4;
				}
			}else{
				
			  weight = WEIGHT_5;
			}
		
		}else{
			if(this.operateRecords[2] == 2){
				weight = WEIGHT_2;
			}else if(this.operateRecords[2] == 1 && this.operateRecords[3] == 2){
				weight = WEIGHT_3;
			}else{
				weight = WEIGHT_4;
			}
		}
	
		return weight;
	}
	
	private void SavePreWeight(){//保存上一个单词的权重
		
		// Empty before the first word and after a list runs out; the answers are then left as they
		// are.
		if(currentWordID.isEmpty()) return;
		
		// A word shown in state 2 is new, so its weight and history both start from this weight.
		if(state == 2){
			for(WordInfo word : allStudyWords){
				if(word.id == currentWordID){
					word.setWeight(GetCurrentWeight());
					word.setHistory_weight(GetCurrentWeight());
					break;
				}
			}
		}else{//更新历史10位权重
			List<WordInfo> list;
			if(state == 3){
				list = allStudyWords;
			}else{
				list = allReStudyWords;
			}
			
			for(WordInfo word : list){
				if(word.id == currentWordID){
					int cur = word.getHistory_weight();
					// Prepends the weight as a new leading digit: history 24 has 2 digits, c
					// becomes 100, and weight 3 makes 324; history 0 counts as one digit, so
					// weight 2 makes 20.
					int n = String.valueOf(cur).length();
					int c = 1;
					for(int i=0; i<n; i++){
						c *= 10;
					}
					cur += GetCurrentWeight()*c;
					word.setHistory_weight(cur);
					break;
				}
			}
		}
		
		// Clears the answers so the next word starts with none.
		ResetOperate();
		
	}

	/**
	 * Returns 2 when the last review word of a single-group session is on screen, after counting
	 * it and saving its weight here; 1 when the last review word of a group is on screen with
	 * several groups; 0 otherwise, including outside state 3.
	 */
	public int IsFinallyWord()
	{
		int ret=0;
		
		if(index==0 || state!=3)//state 1-旧  2-新  3-新
		{
			
			
		}
		else
		{   if(this.groupCount == 1 && index%this.currentReStudyNewWords.size()==0){
			this.curReStudyWordCnt++;
			SavePreWeight();
			ret = 2;
		}else if(index%this.currentReStudyNewWords.size()==0){
			ret = 1;
		}
		}
		
		return ret;
		
	}

	
	
}
