/*
 * Loads a binary book list through LSP_ReadingStream: a fixed header, then DirItemsCount entries
 * read from offset DirItemStart into InfoContent. GetFileOpened reports false when the file could
 * not be opened or the header gives a negative count or offset, and InfoContent is then never
 * filled. The most recently constructed list is kept as a static instance.
 */
package com.evvino.lsp;

import android.content.Context;

public class LSP_Bok_List {
	public  String    mFilename;
	public  String    Idstring ;             
	public  int       MainProductID;
	public  String    BookName;
	public  String    UpLoadAddr;
	public  int       URLListStart;
	public  int       URLListLength;
	public  int       TitlePicStart;
	public  int       TitlePicLen;
	int       DirItemsCount;
	private	  int     DirItemStart;
	public	  int     DownloadListStart;
	public	  int     DownloadListLength;
	int       WordLibNo; 

    public  final String     FileServer= "http://File.vendor.example";
	public  final String     FilePath= "/Vendor_ForProduct/VendorMediaFile/";
	public  final String     ListPath= "/Vendor_ForProduct/VendorListFile/";
	private boolean FileOpened = false;
	
	
	int[]     Temp;
	public LSP_Bok_Info[]  InfoContent; 
	/**
	 * Set by each constructor before loading, so Instance returns null until one is built, and
	 * after that the latest list, even one whose load failed.
	 */
	static private LSP_Bok_List _Instance;
	
	public boolean GetFileOpened(){
		return this.FileOpened;
	}
	
	public LSP_Bok_List(Context aContext,String  aFileName) {
		_Instance = this;
		LoadFromFile(aContext, aFileName);   

	}
	
	public void CheckStates() {
	}

	
	
	public static LSP_Bok_List Instance(){
		return  _Instance;
	}

	

	
	/**
	 * Fields are read in file order with fixed string lengths, so reordering a read or changing a
	 * length shifts every later field. BookName is cut at its last underscore only when that
	 * underscore is not the first character: "Book_01" gives "Book", while "_01" is kept whole.
	 */
	private  void  Load_Bok_List_Head(LSP_ReadingStream   AReader) {
		Idstring=AReader.ReadString(15);          
		MainProductID=AReader.ReadInteger();    
		BookName=AReader.ReadString(150);         
		UpLoadAddr=AReader.ReadString(142);       
		URLListStart=AReader.ReadInteger();      
		URLListLength=AReader.ReadInteger();      
		TitlePicStart=AReader.ReadInteger();     
		TitlePicLen=AReader.ReadInteger();       
		DirItemsCount=AReader.ReadInteger();     
		DirItemStart=AReader.ReadInteger();      

		DownloadListStart=AReader.ReadInteger();  
		DownloadListLength=AReader.ReadInteger(); 	
		WordLibNo=AReader.ReadInteger();
		
		int i=BookName.lastIndexOf('_') ;
		if (i>0 ){
			BookName=BookName.substring(0, i);
		}
	}	
	
	private void  LoadFromFile(Context context,String  aFileName) {
		mFilename=aFileName;
		LSP_ReadingStream  ADict=new LSP_ReadingStream(context,aFileName,"r");
		if (ADict.FileOpened()){
			Load_Bok_List_Head(ADict);
			// Checked before allocating InfoContent, since a negative array size would throw.
			if (DirItemsCount < 0 || DirItemStart < 0) {
				ADict.close();
				FileOpened = false;
				return;
			}
			ADict.seek(DirItemStart);
			InfoContent=new LSP_Bok_Info[DirItemsCount];	
			for (int i=0;i<DirItemsCount;i++) {
				InfoContent[i]=new LSP_Bok_Info();
				InfoContent[i].Load_Bok_List_Head(ADict);  
			}
			ADict.close();
			FileOpened = true;
		}else{
			FileOpened = false;
		}

	}
		

	/**
	 * An inner, not static, class, so GetWordLibNo and GetDownloadPath read the enclosing list's
	 * WordLibNo and server paths. Like the header, each entry reads its fields in exact file
	 * order.
	 */
	public class LSP_Bok_Info{
		int       ContentID ;               
		String    ContentName;
		double ContentVersion ;
		int       ContentLen ;
		public String    ContentFileName;
		int       UseState;
		int       Score;
		double    LastTime;
		int[]     Temp=new int[2];
		
		public  int LoadState=1;

		
		public String Url;
		public String Name;
		public  void  Load_Bok_List_Head(LSP_ReadingStream   aStream) {
			ContentID =aStream.ReadInteger();
			ContentName=aStream.ReadString(200);
			ContentVersion=aStream.ReadDatetime();
			ContentLen=aStream.ReadInteger();
			ContentFileName=aStream.ReadString(20);
			UseState=aStream.Readbyte();
			Score=aStream.ReadInteger();
			LastTime=aStream.ReadDatetime();
			Temp[0]=aStream.ReadInteger();
			Temp[1] =aStream.ReadInteger();
		}
		
		public  int GetWordLibNo() {
			return WordLibNo;
		}
		
		/**
		 * Adds no separator between the parts and relies on FilePath ending in a slash.
		 */
		public  String GetDownloadPath() {
			return FileServer + FilePath +ContentFileName;
		}
		public  String GetContentID() {	
			return String.valueOf(ContentID);
		}
		public  String GetContentName() {		
			return ContentName;
		}
	    public  String GetContentFileName() {		
			return ContentFileName;
		}
		
	    /**
	     * Appends "kb" to the stored length, so 250 becomes "250kb".
	     */
	    public  String GetContentSize() {	
			return String.valueOf(ContentLen)+"kb";
		}
	    
		public  int GetContentIntSize() {	
			return ContentLen;
		}
	 
	}
	
}
