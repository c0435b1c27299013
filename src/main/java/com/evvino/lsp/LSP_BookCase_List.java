/*
 * Keeps a saved, ordered shelf of books in one shared instance. Each entry holds an ID, a file
 * name, a title, an image link, per-item ID strings and per-item download flags. The methods that
 * change the list write the whole list as one JSON object to a private file through
 * LSP_ReadingStream. LoadFromFile must run first, because it supplies the Context that saving
 * needs; until then SavetoFile does nothing. The String overloads take a "bookId,itemId" string,
 * and a stored item ID is only returned while the shelf's last timestamp is recent enough.
 */
package com.evvino.lsp;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LSP_BookCase_List {
	/**
	 * One shelf entry. SreID and FileLoaded are parallel per-item arrays, and AddBook sizes both
	 * to the book's item count.
	 */
	public class LSP_BookCase_Content{
		public int BookID=0;
		private String LinkUrl="";
		public String FileName="";
		public String PathFileName="";
		public String Title="";
		private String PicFileName="";
		public String PicLinkUrl="";
		public String[] SreID;
		public boolean[] FileLoaded;
		public long SreDate=0;
		/**
		 * Resets only BookID and leaves every other field as it was, so after a failed load an
		 * entry keeps whatever was read before the bad key, with BookID 0.
		 */
		public void Init(){
			BookID=0;
		}
		/**
		 * Writes every field except PathFileName. Null SreID slots are replaced in place by "", so
		 * the stored array never holds null, and a null array is written as an empty JSON array.
		 */
		public JSONObject SavetoJSONObject(){
			JSONObject mObject=new JSONObject();
			try {
				mObject.put("BookID", BookID);
				mObject.put("LinkUrl", LinkUrl);
				mObject.put("Title", Title);
				mObject.put("FileName", FileName);
				mObject.put("PicFileName", PicFileName);
				mObject.put("PicLinkUrl", PicLinkUrl);
				JSONArray ar=new JSONArray();
				if (SreID!=null){
					for(int i=0;i<SreID.length;i++){
						if (SreID[i]==null) SreID[i]="";
						ar.put(SreID[i]);
					}
				}
				mObject.put("SreID", ar);
				mObject.put("SreDate", SreDate);
				JSONArray fl=new JSONArray();
				if (FileLoaded!=null){
					for(int i=0;i<FileLoaded.length;i++){
						fl.put(FileLoaded[i]);
					}
				}
				mObject.put("FileLoaded", fl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return mObject;
		}
		/**
		 * Expects every key that SavetoJSONObject writes. On a missing or mistyped key, fields
		 * read before it keep their new values and Init only clears BookID.
		 */
		public void LoadFromJSONObject(JSONObject mObject){
			try {
				BookID=mObject.getInt("BookID");
				LinkUrl=mObject.getString("LinkUrl");
				Title=mObject.getString("Title");
				FileName=mObject.getString("FileName");
				PicFileName=mObject.getString("PicFileName");
				PicLinkUrl=mObject.getString("PicLinkUrl");
				JSONArray ar=mObject.getJSONArray("SreID");
				SreID=new String[ar.length()];
				for(int i=0;i<ar.length();i++){
					SreID[i]=ar.getString(i);
				}
				SreDate=mObject.getLong("SreDate");
				JSONArray fl=mObject.getJSONArray("FileLoaded");
				FileLoaded=new boolean[fl.length()];
				for(int i=0;i<fl.length();i++){
					FileLoaded[i]=fl.getBoolean(i);
				}
			} catch (JSONException e) {
				Init();
			}
		}
	}
	
	/**
	 * Private file that holds the whole shelf as a single JSON object.
	 */
	private final String PRIVATE_FILE="LSP_100e_BokList.inf";
	private static LSP_BookCase_List _Instance=null;
	private Context mContext;
	public int VisibleCount=100;
	public int NumColumns=4;
	
	/**
	 * The result of new is discarded because the constructor itself stores this into _Instance.
	 * Any later constructor call replaces the shared instance.
	 */
	public static LSP_BookCase_List Instance(){
		if (_Instance==null) new LSP_BookCase_List();
		return _Instance; 
	}
	public LSP_BookCase_List(){
		Content=new ArrayList<LSP_BookCase_Content>();
		InitListObject();
		_Instance=this;
	}
	private List<LSP_BookCase_Content> Content;
	
	public int GetCount(){
		return Content.size();
	}
	/**
	 * Replaces or inserts the entry for clist.MainProductID. If an entry exists with the same file
	 * name, title and item count, nothing changes and nothing is saved. Otherwise the old entry is
	 * removed and the new one is inserted at the same index, so it keeps its shelf place. A new
	 * book goes to the front at index 0. In both cases the item IDs and download flags start
	 * empty.
	 */
	public void AddBook(LSP_Bok_List clist){
		int OldBookID=FindBookByID(clist.MainProductID);
		if (OldBookID>=0){
			LSP_BookCase_Content kk=Content.get(OldBookID);
			if ((kk.FileName.equals(clist.mFilename))&&
					(kk.Title.equals(clist.BookName))&&
					(kk.SreID.length==clist.DirItemsCount))return;
			Content.remove(OldBookID);
		}else{
			OldBookID=0;
		}
		LSP_BookCase_Content cc=new LSP_BookCase_Content();
		cc.BookID=clist.MainProductID;
		cc.FileName=clist.mFilename;
		cc.Title=clist.BookName;
		// For example, BookID 7 gives the image name IMG0007, and IDs above 9999 print with more
		// digits.
		cc.PicLinkUrl="http://images.example/"+String.format("Web/ProductImage_S/IMG%04d", cc.BookID)+".jpg";
		cc.SreID=new String[clist.DirItemsCount];
		cc.FileLoaded=new boolean[clist.DirItemsCount];
		for(int i=0;i<clist.DirItemsCount;i++){
			cc.FileLoaded[i]=false;
			cc.SreID[i]="";
		}
		Content.add(OldBookID,cc);
		SavetoFile();
	}
	/**
	 * Unlike the other overload, this adds the book at the end and leaves an existing entry with
	 * the same ID untouched.
	 */
	public void AddBook(int BookID,String FileName,String Title,int ContentCount){
		if (FindBookByID(BookID)<0){
			LSP_BookCase_Content cc=new LSP_BookCase_Content();
			cc.BookID=BookID;
			cc.FileName=FileName;
			cc.Title=Title;
			cc.PicLinkUrl="http://images.example/"+String.format("Web/ProductImage_S/IMG%04d", cc.BookID)+".jpg";
			cc.SreID=new String[ContentCount];
			cc.FileLoaded=new boolean[ContentCount];
			for(int i=0;i<ContentCount;i++){
				cc.FileLoaded[i]=false;
				cc.SreID[i]="";
			}
			Content.add(cc);
			SavetoFile();
		}
	}
	/**
	 * Linear scan that returns the list index of the first entry with this ID, not the ID itself,
	 * or -1.
	 */
	private int FindBookByID(int BookID){
		if (Content.size()!=0){
			for(int i=0;i<Content.size();i++){
				if (Content.get(i).BookID==BookID) return i;
			}
			return -1;
		}else return -1;
	}
	/**
	 * Opens the book's own list file before removing the entry. It then saves and, if that file
	 * opened, deletes each content file it lists through LSP_FilePath_Service.DeleteFile. Finally
	 * it deletes the book file from the app's files directory. An invalid Position throws from
	 * GetContent before anything changes.
	 */
	public void RemoveBook(int Position){
		LSP_BookCase_Content c1=GetContent(Position);
		LSP_Bok_List ls=new LSP_Bok_List(mContext,c1.FileName);
		Content.remove(Position);
		SavetoFile();
		
		if (ls.GetFileOpened()==true){
			for(int i=0;i<ls.InfoContent.length;i++){
				LSP_FilePath_Service.DeleteFile(mContext,ls.InfoContent[i].ContentFileName);
			}
		}	
		File f=mContext.getFileStreamPath(c1.FileName);
		f.delete();			
	}
	/**
	 * Each RemoveBook(0) shrinks the list and saves, so the loop ends, and the final save writes
	 * an empty shelf.
	 */
	public void ClearAllBook(){
		while(Content.size()>0){
			RemoveBook(0);
		}
		Content.clear();
		SavetoFile();
	}
	public LSP_BookCase_Content GetContent(int Position){
		return Content.get(Position);
	}	
	public void MoveBooktoFirst(int Position){
		LSP_BookCase_Content c1=GetContent(Position);
		Content.remove(Position);
		Content.add(0,c1);
		SavetoFile();
	}
	public void MoveBooktoEnd(int Position){
		LSP_BookCase_Content c1=GetContent(Position);
		Content.remove(Position);
		Content.add(c1);
		SavetoFile();
	}
	/**
	 * Unknown books and out-of-range ChildID values are ignored. A non-empty ID stamps the current
	 * time on every book, so each store restarts the expiry window for the whole shelf.
	 */
	private void SaveSerid(int BookID,int ChildID,String ID){
		int Position=FindBookByID(BookID);
		if ((Position>=0)&&(ChildID<GetContent(Position).SreID.length)&&(ChildID>=0)){
			GetContent(Position).SreID[ChildID]=ID;
			if (!ID.equals("")) UpdateSreDate();
			SavetoFile();
		}
	}
	private void UpdateSreDate(){
		for(int i=0;i<Content.size();i++){
			GetContent(i).SreDate=System.currentTimeMillis();
		}
	}
	/**
	 * mWork has the form "bookId,itemId", for example "12,3". A malformed string is swallowed, and
	 * the list is saved anyway.
	 */
	public void SaveSerid(String mWork,String ID){
		try{
			String[] s=mWork.split(",");
			int BookID=Integer.valueOf(s[0]);
			int ItemID=Integer.valueOf(s[1]);
			SaveSerid(BookID,ItemID,ID);
		}catch(Exception e){}
		SavetoFile();
	}	
	
	/**
	 * Returns the stored ID only when SreDate is set and at most 864000000 ms (ten days) old. A
	 * zero date, a future date (negative difference), an unknown book or a bad ChildID all give
	 * "".
	 */
	private String LoadSerid(int BookID,int ChildID){
		String returns="";
		int Position=FindBookByID(BookID);
		if (Position<0){
			returns="";
		}else if ((ChildID<GetContent(Position).SreID.length)&&(ChildID>=0)){
			long cDate=GetContent(Position).SreDate;
			if (cDate==0){
				returns="";
			}else{
				long inv=System.currentTimeMillis()-cDate;
				if((inv>=0)&&(inv<=864000000)){
					returns=GetContent(Position).SreID[ChildID];
				}else{
					returns="";
				}
			}
		}else{
			returns="";
		}
    	return returns;
	}
	/**
	 * Any failure to parse "bookId,itemId", such as a missing comma, returns "".
	 */
	public String LoadSerid(String mWork){
		String s1="";
		try{
			String[] s=mWork.split(",");
			int BookID=Integer.valueOf(s[0]);
			int ItemID=Integer.valueOf(s[1]);
			s1=LoadSerid(BookID,ItemID);
		}catch(Exception e){}
		return s1;		
	}
		
	/**
	 * An unknown book or an out-of-range ChildID counts as not downloaded.
	 */
	public boolean CheckFileDownloaded(int BookID,int ChildID){
		int Position=FindBookByID(BookID);
		if ((Position>=0)&&(ChildID<GetContent(Position).FileLoaded.length)&&(ChildID>=0)){
			return GetContent(Position).FileLoaded[ChildID];
		}else return false;	
	}
	public boolean CheckFileDownloaded(String mWork){
		boolean b1=false;
		try{
			String[] s=mWork.split(",");
			int BookID=Integer.valueOf(s[0]);
			int ItemID=Integer.valueOf(s[1]);
			b1=CheckFileDownloaded(BookID,ItemID);
		}catch(Exception e){}
		return b1;
	}
	private void SetFileDownloaded(int BookID,int ChildID,boolean Value){
		int Position=FindBookByID(BookID);
		if ((Position>=0)&&(ChildID<GetContent(Position).FileLoaded.length)&&(ChildID>=0)){
			GetContent(Position).FileLoaded[ChildID]=Value;
			SavetoFile();
		}
	}
	/**
	 * Saves even when parsing fails, so a successful call writes the file twice.
	 */
	public void SetFileDownloaded(String mWork,boolean Value){
		try{
			String[] s=mWork.split(",");
			int BookID=Integer.valueOf(s[0]);
			int ItemID=Integer.valueOf(s[1]);
			SetFileDownloaded(BookID,ItemID,Value);
		}catch(Exception e){}
		SavetoFile();
	}

	/**
	 * Rewrites the full list on each call. It does nothing while mContext is null or if the stream
	 * cannot be opened. A JSONException leaves a partly built object that is still written.
	 */
	public void SavetoFile(){
		if (mContext!=null){
			LSP_ReadingStream fs=new LSP_ReadingStream(mContext,PRIVATE_FILE,"rw");
			if (fs.FileOpened()){
				JSONObject ListObject=new JSONObject();
				JSONArray ar=new JSONArray();
				try {
					ListObject.put("Count",Content.size());
					for(int i=0;i<Content.size();i++) ar.put(Content.get(i).SavetoJSONObject());
					ListObject.put("Content", ar);
				} catch (JSONException e) {
					e.printStackTrace();
				}			
				String s=ListObject.toString();
				fs.WriteString(s);
				fs.close();
			}
		}
	}
	/**
	 * Stores the Context used by every later save. A missing file or invalid top-level JSON leaves
	 * the shelf empty. An entry that fails to parse stays in the list with BookID 0.
	 */
	public void LoadFromFile(Context context){
		mContext=context;
		LSP_ReadingStream fs=new LSP_ReadingStream(mContext,PRIVATE_FILE,"r");
		if (!fs.FileOpened()){
			InitListObject();
		}else{
			String s=fs.ReadString();
			try {
				JSONObject ListObject=new JSONObject(s);
				Content.clear();
				JSONArray ar=ListObject.getJSONArray("Content");
				int len=ar.length();
				for(int i=0;i<len;i++){
					Content.add(new LSP_BookCase_Content());
					if (i<len){
						Content.get(i).LoadFromJSONObject(ar.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
				InitListObject();
			}		
			fs.close();
		}
	}
	private void CreateNewList(){
	}
	
	private void InitListObject(){
		Content.clear();
		CreateNewList();
	}
}
