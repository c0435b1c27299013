/*
 * Static file helpers: copying and moving files, building storage paths, and reporting free space
 * in kilobytes. They also check a book file in steps. CheckFileData calls CheckFileExists, which
 * moves a working copy to internal data or external storage, whichever has more free space.
 * CheckFileCoded then looks for a run of ten '*' bytes in the header and, if found, rewrites the
 * content in place through DecodeFile. CheckFileBokInfo compares a text field inside the file, and
 * an accepted file can be copied back to the working path for opening.
 */
package com.evvino.lsp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LSP_FilePath_Service {
	/**
	 * Deletes the source only after a complete copy. When the copy fails, the source stays where
	 * it is.
	 */
	public static void Movefile(File fromFile, File toFile){
		if (Copyfile(fromFile,toFile)==true){
			fromFile.delete();	
		}
    }
    /**
     * Returns false when the source is missing, not a regular file or unreadable, or when an
     * existing target cannot be deleted. Any I/O exception also gives false, and a partly written
     * target may be left behind.
     */
    public static boolean Copyfile(File fromFile, File toFile){
    	boolean copied=false;
        if ((!fromFile.exists()) || (!fromFile.isFile()) || (!fromFile.canRead())) {
            return false;
        }
        //判断目标文件所在的目录是否存在
        if((toFile.getParentFile() != null)&&(!toFile.getParentFile().exists())) {
            //如果目标文件所在的目录不存在，则创建父目录
            toFile.getParentFile().mkdirs();
        }
        //删除目标文件
        if ((toFile.exists())&&(toFile.delete()!=true)) return false;
        //复制文件
        FileInputStream fosfrom = null;
        FileOutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(fromFile);
            fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[4096];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
            copied = true;
        } catch (Exception ex) {
        } finally {
            try { if (fosfrom != null) fosfrom.close(); } catch (Exception e) {}
            try { if (fosto != null) fosto.close(); } catch (Exception e) {}
        }
        return copied;
    }

    /**
     * FileName is appended directly to the external storage root, so it needs a leading "/".
     * Returns null when external storage is not mounted.
     */
    public static File getSDPath(String FileName){
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if(sdCardExist) 
        {                               
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
            sdDir = new File(sdDir.toString()+FileName);
            sdDir.getParentFile().mkdirs();
        }
        return sdDir;
    }
    public static File getDataPath(String FileName){
        File sdDir = null;
        sdDir=Environment.getDataDirectory();
        sdDir = new File(sdDir.toString()+FileName);
        return sdDir;
    }
    /**
     * Free blocks times block size, divided by 1024; for example, 1000 blocks of 4096 bytes give
     * 4000. Returns 0 when external storage is not mounted.
     */
    public static int getAvailableSDSize(){
    	int iMemory=0;
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{ 
    	File sdcardDir = Environment.getExternalStorageDirectory();
    	StatFs sf = new StatFs(sdcardDir.getPath());
    	long blocSize=sf.getBlockSize();
    	long availaBlock=sf.getAvailableBlocks();
    	iMemory=(int) (availaBlock*blocSize/1024);
    	}
	    return iMemory;
    }
    public static int getAvailableSystemSize(){
    	File SystemDataDir = Environment.getDataDirectory();
    	StatFs sf = new StatFs(SystemDataDir.getPath());
    	long blocSize=sf.getBlockSize();
    	long availaBlock=sf.getAvailableBlocks();
    	int iMemory=(int) (availaBlock*blocSize/1024);
	    return iMemory;
    }
    
    public static String GetFilePath(Context context,String FileName){
    	return "";
    }
    public static int GetFileCodePose(Context context,String FileName){
    	return 0;
    }
    /**
     * Moves an existing working copy to files/Data/ when external storage is missing or internal
     * storage has more free space, and deletes any external copy in that case. Otherwise it moves
     * the copy to external storage and deletes the internal one. Returns the external file if it
     * exists, otherwise the Data path, which may not exist.
     */
    private static File CheckFileExists(Context context,String FileName){
		File fWorkFile,fDataFile,fSDFile;
		fWorkFile=context.getFileStreamPath(FileName);
		fDataFile=new File(fWorkFile.getParent()+"/Data/"+FileName);
		fDataFile.getParentFile().mkdirs();
		// The external path repeats the whole internal absolute path under the storage root.
		fSDFile=getSDPath(fDataFile.getAbsolutePath());	
		if (fWorkFile.exists()){
			if (fSDFile==null){
				Movefile(fWorkFile,fDataFile);
			}else if ((getAvailableSystemSize()>getAvailableSDSize())){
				Movefile(fWorkFile,fDataFile);
				fSDFile.delete();
			}else{
				Movefile(fWorkFile,fSDFile);
				fDataFile.delete();
			}
		}
		if ((fSDFile!=null)&&(fSDFile.exists())) fDataFile=fSDFile;
		return fDataFile;
    }
    public static void DeleteFile(Context context,String FileName){
		File fWorkFile;
		fWorkFile=CheckFileExists( context, FileName);
		fWorkFile.delete();
    }
    /**
     * CodePos is the offset just past the first run of ten consecutive '*' within the first 1024
     * bytes, or 0 if there is none. For example, stars at bytes 20 to 29 give CodePos 30, and the
     * header integers are read from 38.
     */
    public static int CheckFileCoded(File fWorkFile){
		byte[] Temp=new byte[1024];
		LSP_ReadingStream stream=new LSP_ReadingStream(fWorkFile,"r");
		stream.ReadBytes(Temp, 1024);
		stream.close();
		int StarCount=0,CodePos=0;
		for(int i=0;i<1024;i++){
			if (Temp[i]=='*') StarCount++; else StarCount=0;
			if (StarCount==10) {CodePos=i+1;break;}
		}
		if (StarCount!=10) return 0;
		if (StarCount==10) DecodeFile(fWorkFile,CodePos+8);
		return CodePos;
    }
    /**
     * Reads four header integers. Only when the check word matches and the first integer is not
     * the value later written back does it derive a 128-integer key and XOR each following
     * 128-integer block in place. Writing that value into the first header integer at the end
     * makes a repeated call leave the file unchanged.
     */
    private static void DecodeFile(File fWorkFile,int Codepos){
    	int i;
		LSP_ReadingStream stream=new LSP_ReadingStream(fWorkFile,"rw");
		stream.seek(Codepos);
		int[] SaveCode=new int[5];
		int[] postcode=new int[12];
		int[] Code=new int[129];
		int[] Codetemp=new int[129];
		for(i=1;i<=4;i++) SaveCode[i]=stream.ReadInteger();
		if (SaveCode[1]!=707406378&&SaveCode[4]==(SaveCode[1]^SaveCode[2]^SaveCode[3]^0x43EDBAC8)){
			postcode[1]=0x00000000; postcode[2]=0x00000000; postcode[3]=0x00000000;
			postcode[4]=0x00000000; postcode[5]=0x00000000; postcode[6]=0x00000000;
			postcode[7]=0x00000000; postcode[8]=0x00000000; postcode[9]=0x00000000;
			postcode[10]=0x00000000; postcode[11]=0x00000000;
			for(i=1;i<=128;i++){
				Code[i]=SaveCode[i%4+1]<<i%5^postcode[i%11+1]^SaveCode[(i*7/3+3)%4+1]>>i%4;
			}
			// skip leading blocks whose last two integers are zero
			while(stream.ReadIntegers(Codetemp, 128)==128){
				if ((Codetemp[126]|Codetemp[127])!=0) break;
			}
			int pos=stream.position();
			while(stream.ReadIntegers(Codetemp, 128)==128){
				for(i=1;i<=128;i++) Codetemp[i-1]=Codetemp[i-1]^Code[i];
				// Seeks back to where the block was read, so the transformed block overwrites the
				// original bytes.
				stream.seek(pos);
				stream.WriteIntegers(Codetemp, 128);
				pos=stream.position();
			}
			stream.seek(Codepos);
			Codetemp[0]=707406378;
			stream.WriteIntegers(Codetemp, 1);
		}
		stream.close();
    }
    
    /**
     * A file without a star run (CodePos 0) is rejected. It reads the info offset from the header
     * and the structure size at offset+512, then reads 19 bytes past the structure table. It
     * returns 0 only when those bytes match the expected text.
     */
    private static int CheckFileBokInfo(File fWorkFile,int CodePos){
    	if (CodePos==0) return 1;
		LSP_ReadingStream stream=new LSP_ReadingStream(fWorkFile,"r");
		stream.seek(CodePos);
		int mInfoStart=stream.ReadInteger();
		stream.ReadInteger();
		stream.seek(mInfoStart+512);
		int mStructSize=stream.ReadInteger();
		stream.seek(mInfoStart+512+mStructSize*4+4);
		String minfo;
		minfo=stream.ReadString(19);
    	if (minfo.compareTo("程序员：李华3")==0){
    		stream.close();
			return 0;
    	}else{
    		stream.close();
			return 1;
    	}
    }
    public static byte CheckFileData(Context context,String FileName,boolean ForOpen){
    	/*** check file data and move data from working-path to data-path.
    	 * @return Returns byte.
    	 *         0 - the file is safe and ready for opening
    	 *         1 - the file is missing, it was invalid and has been deleted, or it could not be copied for opening
    	 */  
		File fWorkFile,fOpenFile;
		int CodePos;
		byte b1=1;
		
		fWorkFile=CheckFileExists(context, FileName);
		if (fWorkFile.exists()){
			CodePos=CheckFileCoded(fWorkFile);
			// A rejected file is deleted, and CheckFileCoded may already have rewritten it.
			if (CheckFileBokInfo(fWorkFile,CodePos)!=0){
				/*** error file, delete it
				 */
				fWorkFile.delete();
			}else{
				b1=0;
				// When ForOpen is true, a failed copy back to the working path returns 1 even
				// though the checked file was accepted.
				if (ForOpen==true){
					fOpenFile=context.getFileStreamPath(FileName);
					if (!Copyfile(fWorkFile,fOpenFile)) b1=1;
				}
			}
		}
		return b1; 
    }
    public static byte CheckFileForShowState(Context context,String FileName){
		return 0; 
	}
}
