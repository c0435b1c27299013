/*
 * Displays a slide image fetched over HTTP, scaled to the view's width, and overlays pen strokes
 * and typed characters from three shared pens (red, blue, green). Incoming Point_Operation lists
 * are queued per pen and replayed by a static handler loop every 20 ms, which then redraws both
 * views in pptViewArray. When the view is set "in table", local touches become points in
 * pointQueue, and a background thread wraps them in a 38-byte header and passes them to the upload
 * queue. The slide bitmap, the pens and the view array are static, so every instance shares them,
 * and both array slots must be filled before the loop or a download runs because neither is
 * null-checked.
 */
package com.evvino.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvino.R;
import com.evvino.application.App;
import com.evvino.common.Point_Operation;
import com.evvino.live.code.FrameQuery;
import com.evvino.live.code.LineQuery;
import com.evvino.live.tool.ArrayReader;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class PPTView extends View {
    public interface PPTClickListener {
        void onClick(View view);
    }
    /**
     * State for one pen: points not yet played, the path built from played points, typed
     * characters, and where the pen icon was last placed.
     */
    static class BoardLineInfo {
        int mouseX, mouseY;
        LinkedList<Point_Operation> lines = new LinkedList<Point_Operation>();
        /**
         * Characters still being typed; alphaListPaint holds committed ones. Both are drawn.
         */
        ArrayList<Point_Operation> alphaList = new ArrayList<Point_Operation>();
        ArrayList<Point_Operation> alphaListPaint = new ArrayList<Point_Operation>();
        Path drawPath = new Path();
        Bitmap bmp_tool = null;
        /**
         * Running average, in milliseconds, of how old each incoming point is when polled;
         * checkWorkTime uses it to pace replay.
         */
        long timeDisc = 0;

        Paint paint_line = new Paint();
        Paint paint_text;

        BoardLineInfo(int color) {
            paint_line.setColor(color);
            paint_line.setStyle(Paint.Style.STROKE);
            paint_line.setStrokeWidth(5);
            paint_line.setAntiAlias(true);
            PathEffect effects = new CornerPathEffect(10);
            paint_line.setPathEffect(effects);

            paint_text = new Paint();
            paint_text.setColor(color);
            paint_text.setTextSize(40);//画笔字体大小
            paint_text.setAntiAlias(true);//消除锯齿
            paint_text.setSubpixelText(true);
        }

        /**
         * Places the pen icon so its bottom-left corner sits on the last played point; the scaled
         * copy is recycled right after drawing.
         */
        void drawTool(Canvas canvas, Matrix matrix) {
            if(bmp_tool!=null) {
                Bitmap scaleBmp=Bitmap.createBitmap(bmp_tool,0,0,bmp_tool.getWidth(),bmp_tool.getHeight(),matrix,true);
                canvas.drawBitmap(scaleBmp, mouseX, mouseY - scaleBmp.getHeight(), paint_line);
                scaleBmp.recycle();
            }
        }
        void addBoardLine(List<Point_Operation> line) {
            for (Point_Operation point : line)
                lines.addLast(point);
        }
        //检测工作时间是否合理？
        boolean checkWorkTime(long workTime) {
            if (workTime > 0) {
                long newDisc = System.currentTimeMillis() - workTime;
                if (newDisc <= timeDisc) {//用最新的时差更新 已记录的有效时差的 4分之3
                    timeDisc = (timeDisc * 3 + newDisc) / 4;
                    return true;
                } else {//用最新的时差更新 已记录的有效时差的 20分之1
                    timeDisc = (timeDisc * 19 + newDisc) / 20;
                    return false;
                }
            } else
                return false;
        }

        /**
         * Parameter1 0 commits pending characters and 1 removes the last pending one. Values from
         * 2 to 10 are ignored, and any other value is added as a character code.
         */
        void addToAlphaList(Point_Operation point) {
            if (point.Parameter1 == 0) {
                alphaListPaint.addAll(alphaList);
                alphaList.clear();
            } else if (point.Parameter1 == 1) {
                if (alphaList.size() > 0)
                    alphaList.remove(alphaList.size() - 1);
            } else if(point.Parameter1 > 10 || point.Parameter1 < 0){
                alphaList.add(point);
            }
        }

        /**
         * Operation 2 starts a stroke with a zero-length segment and operations 1 and 3 extend it;
         * each of these moves the pen icon. Operation 4 clears drawn content for all three pens
         * but leaves their queued points, 8 rescales both views, 9 handles text, and other ids do
         * nothing.
         */
        void workPoint(Point_Operation point) {
            switch (point.OperationID) {
                case 1:
                    drawPath.lineTo(point.x, point.y);
                    mouseX = point.x;
                    mouseY = point.y;
                    break;
                case 0:
                    break;
                case 2:
                    drawPath.moveTo(point.x, point.y);
                    drawPath.lineTo(point.x, point.y);
                    mouseX = point.x;
                    mouseY = point.y;
                    break;
                case 3:
                    drawPath.lineTo(point.x, point.y);
                    mouseX = point.x;
                    mouseY = point.y;
                    break;
                case 4:
                    boardLines[0].resetPath();
                    boardLines[1].resetPath();
                    boardLines[2].resetPath();
                    break;
                case 8:
                    pptViewArray[0].setScale(point);
                    pptViewArray[1].setScale(point);
                    break;
                case 9:
                    addToAlphaList(point);
                    break;
            }
        }

        //绘制某一个笔迹
        boolean checkDrawLine() {
            boolean res = false;
            try {
                while (lines.size() > 0) {
                    Point_Operation point = lines.getFirst();
                    if(checkWorkTime(point.workTime)) {
                        break;
                    }
                    workPoint(point);
                    lines.removeFirst();
                    res = true;
                }
            }
            catch (NoSuchElementException noe){
                res=false;
            }
            return res;
        }

        //绘制文字笔迹
        void drawAlphaText(Canvas canvas, Point_Operation point){
            byte[] bytes = new byte[] { (byte) (point.Parameter1 & 0xff),
                    (byte) ((point.Parameter1 >> 8) & 0xff) };
            String s = String.valueOf((char) bytes[0]);
            if(bytes[0] < 0) {
                s = "";
                try {
                    s = new String(bytes, "GBK");
                } catch (UnsupportedEncodingException e) {
                }
            }
            canvas.drawText(s, point.x,
                    point.y + 40,
                    paint_text);
        }

        void drawAlphaList(Canvas canvas, ArrayList<Point_Operation> alphaList){
            for(Point_Operation point : alphaList){
                drawAlphaText(canvas, point);
            }
        }

        //绘制所有笔迹
        void workDraw(Canvas canvas) {
            canvas.drawPath(drawPath, paint_line);
            drawAlphaList(canvas, alphaListPaint);
            drawAlphaList(canvas, alphaList);
        }

        //重置笔迹
        void resetPath() {
            drawPath.reset();
            alphaList.clear();
            alphaListPaint.clear();
        }
        //重置笔迹
        void reset() {
            resetPath();
            lines.clear();
        }
    }

    /**
     * Recycles the bitmap when the handler runs it; recycleImage posts it with a 5000 ms delay
     * instead of freeing the bitmap at once.
     */
    static class RunnableDelayToRecycleImage implements Runnable {
        Bitmap bmp;

        RunnableDelayToRecycleImage(Bitmap bmp) {
            this.bmp = bmp;
        }

        @Override
        public void run() {
            bmp.recycle();
        }
    }

    /**
     * Exactly two views; the replay loop, downloads and scale commands call both without null
     * checks.
     */
    public static PPTView[] pptViewArray=new PPTView[]{null,null};
    private static Bitmap mainPPT = null;
    /**
     * Index videoId-1 picks the pen: 1 is red, 2 is blue, 3 is green.
     */
    private static BoardLineInfo[] boardLines = new BoardLineInfo[]{new BoardLineInfo(Color.RED), new BoardLineInfo(Color.BLUE), new BoardLineInfo(Color.GREEN)};

    private Paint paint_ppt;
    private Paint paint_line_teacher;
    private Paint paint_line_student;

    private int width, height;
    private float scaleX=1f, offsetY;

    private float touchX = 0, touchY = 0;
    private float clickX = 0, clickY = 0;

    private boolean scaled = false;
    private volatile boolean isInTable = false;
    private int roomID;

    private FrameQuery<byte[]> query_line;
    private LinkedList<Point_Operation> pointQueue = new LinkedList<Point_Operation>();
    private boolean hasPoint2ReDraw = false;

    /**
     * Created during static initialisation, so it uses the looper of the thread that first loads
     * this class.
     */
    private static Handler mHandler = new Handler();

    /**
     * Volatile so the record thread sees a replacement or null and exits its loop.
     */
    private volatile LineRecordThread recordThread;

    private PPTClickListener clickListener;

    private float offsetX;
    private Context context;

    private static void recycleImage(Bitmap bmp) {
        mHandler.postDelayed(new RunnableDelayToRecycleImage(bmp), 5000);
    }

    /**
     * Schedules the old image for delayed recycling and stores Bitmap.createBitmap(bmp); a null
     * argument leaves no image.
     */
    private static void setMainPPT(Bitmap bmp) {
        if (mainPPT != null) {
            recycleImage(mainPPT);
            mainPPT = null;
        }
        if(bmp!=null)
            mainPPT = Bitmap.createBitmap(bmp);
    }

    /**
     * Ids outside 1 to 3 are ignored; for example, videoId 2 appends to the blue pen's queue.
     */
    public static void addBoardLine(List<Point_Operation> line, int videoId) {
        if(videoId>0 && videoId<=boardLines.length)
            boardLines[videoId-1].addBoardLine(line);//加入一些到 画线列表中
    }

    public PPTView(Context context) {
        super(context);
        this.context = context;
    }

    public PPTView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        // The font is set on the shared pens, so each view built through this constructor sets it
        // again.
        Typeface typefaceInstance = Typeface.createFromAsset(context.getAssets(), "font/consola.ttf");
        boardLines[0].paint_text.setTypeface(typefaceInstance);
        boardLines[1].paint_text.setTypeface(typefaceInstance);
        boardLines[2].paint_text.setTypeface(typefaceInstance);

        paint_ppt = new Paint();

        paint_line_teacher = new Paint();
        paint_line_teacher.setColor(Color.RED);
        paint_line_teacher.setAntiAlias(true);
        paint_line_teacher.setStyle(Paint.Style.STROKE);
        paint_line_teacher.setStrokeWidth(5);
        PathEffect effects = new CornerPathEffect(10);
        paint_line_teacher.setPathEffect(effects);

        paint_line_student = new Paint();
        paint_line_student.setColor(Color.BLUE);
        paint_line_student.setStyle(Paint.Style.STROKE);
        paint_line_student.setStrokeWidth(5);
        paint_line_student.setAntiAlias(true);
        effects=new CornerPathEffect(10);
        paint_line_student.setPathEffect(effects);
    }

    /**
     * Must be called for pen icons to appear; until then drawTool draws nothing.
     */
    public static void setRes(Resources res){
        boardLines[0].bmp_tool= BitmapFactory.decodeResource(res, R.drawable.img_pen_teacher);
        boardLines[1].bmp_tool=BitmapFactory.decodeResource(res, R.drawable.img_pen_student);
        boardLines[2].bmp_tool=BitmapFactory.decodeResource(res, R.drawable.img_pen_student1);
    }

    /**
     * Reschedules itself on every run, so once started it polls for as long as the handler keeps
     * running. It invalidates the views only when some pen played a point.
     */
    private static Runnable mCheckToDrawRunnable = new Runnable() {
        @Override
        public void run() {
            boolean needDraw = false;
            if(boardLines[0].checkDrawLine())
                needDraw = true;
            if(boardLines[1].checkDrawLine())
                needDraw = true;
            if(boardLines[2].checkDrawLine())
                needDraw = true;
            if(needDraw) {
                pptViewArray[0].invalidate();
                pptViewArray[1].invalidate();
            }
            checkToDraw();
        }
    };

    /**
     * Removing pending callbacks first keeps repeated calls from stacking several 20 ms loops.
     */
    private static void checkToDraw() {
        mHandler.removeCallbacks(mCheckToDrawRunnable);
        mHandler.postDelayed(mCheckToDrawRunnable, 20);
    }

    /**
     * Clears the image and all pens right away, then downloads. Only PNG and JPEG responses are
     * accepted, and on failure the slide stays blank.
     */
    public static void updatePPTUrl(String currentPPTUrl) {
        String [] allowedContentTypes = new String [] { "image/png", "image/jpeg" };

        setMainPPT(null);
        boardLines[0].reset();
        boardLines[1].reset();
        boardLines[2].reset();

        checkToDraw();

        App.app.getHttpClient().get(currentPPTUrl, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] binaryData) {
                // If the bytes can't be decoded, bmp is null and setMainPPT leaves no image.
                Bitmap bmp=BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                pptViewArray[0].setPPT(bmp);
                pptViewArray[1].setPPT(bmp);
                setMainPPT(bmp);
            }

            //进度
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    /**
     * Uses the spec sizes whatever the mode; width drives the fit-to-width scale.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        height=heightSize;
        width=widthSize;
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * The canvas is scaled first, so the screen-pixel offsetY is divided by the scale to scroll
     * the right amount in image units. The layers are drawn as slide, strokes, then pen icons.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(!scaled) {
            if(mainPPT!=null){
                updateScale(mainPPT);
            }
        }
        canvas.save();
        canvas.scale(scaleX,scaleX);
        canvas.translate(0,-offsetY/scaleX);
        //可见性设置
        if(getVisibility()== View.VISIBLE) {
            drawPPT(canvas);//首先绘制PPT文件
            drawLines(canvas);//绘制笔迹
            drawPaint(canvas);//绘制文字笔迹的相关图示
        }
    }
    //绘制笔迹相关图示 例如红蓝绿笔写字
    private void drawPaint(Canvas canvas){
        // Shrinks the pen icon further when the slide is drawn below its natural size; the canvas
        // scale then applies on top of this.
        Matrix matrix=new Matrix();
        if (scaleX<1) {
            matrix.postScale(0.55f, 0.55f);
        }else {
            matrix.postScale(0.8f, 0.8f);
        }
        boardLines[0].drawTool(canvas,matrix);
        boardLines[1].drawTool(canvas,matrix);
        boardLines[2].drawTool(canvas,matrix);
    }
    //绘制笔迹
    private void drawLines(Canvas canvas) {
        boardLines[0].workDraw(canvas);
        boardLines[1].workDraw(canvas);
        boardLines[2].workDraw(canvas);
    }
    //设置ppt文件
    public void setPPT(Bitmap ppt) {
        offsetY=0;
        scaled = false;
        invalidate();
    }

    public void nextPPT(Bitmap ppt) {
        scaled = false;
        invalidate();
    }

    /**
     * Fits the image to the view width; a view 1080 wide with a 1920-wide image gives 0.5625.
     * Widths of 1 or less fall back to 1. The flag is set even when no image exists.
     */
    private void updateScale(Bitmap ppt) {
        if(ppt!=null) {
            float width_ppt = ppt.getWidth();
            if (width_ppt>1f)
                scaleX = width / width_ppt;
            else
                scaleX =1f;

            float height_ppt = ppt.getHeight();
            float height2_ppt = scaleX * height_ppt;

        }
        scaled = true;
    }

    /**
     * Parameter1 is a zoom percentage applied to the fit-to-width scale, and offsetY scrolls so
     * that point.y sits at mid-height. Example: view 1080x1600 with a 1920-wide image and
     * Parameter1 200 gives 1.125; with point.y 800, offsetY is 900-800 = 100. It doesn't
     * invalidate; the replay loop redraws afterwards.
     */
    public void setScale(Point_Operation point) {
        if(mainPPT!=null) {
            float width_ppt = mainPPT.getWidth();
            float height_ppt = mainPPT.getHeight();
            if (width_ppt > 1f&&height_ppt > 1f) {
                scaleX = width / width_ppt * point.Parameter1 / 100f;
                offsetY= (int) (point.y * scaleX - height / 2);
            }
        }
    }

    private void drawPPT(Canvas canvas) {
        if(!scaled)
            updateScale(mainPPT);
        if(mainPPT!=null) {
            canvas.drawBitmap(mainPPT,0,0,paint_ppt);
        }
    }

    public void flush(){
        invalidate();
    }
    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public void setOnClickListener(PPTClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isInTable() {
        return isInTable;
    }

    /**
     * Each true call replaces the queue and starts a new thread, and the previous thread stops
     * because it is no longer recordThread. False clears the reference, so the thread exits after
     * its current pass or sleep.
     */
    public void setInTable(boolean isInTable, int roomID) {
        this.isInTable = isInTable;
        this.roomID = roomID;
        if (isInTable) {
            synchronized (this) {
                pointQueue = new LinkedList<Point_Operation>();
            }
            recordThread = new LineRecordThread();
            recordThread.start();
        } else {
            if (recordThread != null)
                recordThread = null;
        }
    }

    class LineRecordThread extends Thread {
        @Override
        public void run() {
            // Takes line data from pointQueue while holding the same lock as queuePoint, prefixes
            // a 38-byte header and hands the result to query_line. When there is no data it sleeps
            // 500 ms.
            while (isInTable && recordThread == this) {
                byte[] data;
                synchronized (PPTView.this) {
                    data = LineQuery.getLineData(pointQueue);
                }
                if (data != null) {
                    // Header offsets: 0 is the payload length plus 34, 4 is the payload length
                    // plus 30, 8 is a fixed value, 12 is the payload length, 26 is the user id and
                    // 34 is the room id; the rest are zero.
                    byte[] message = new byte[38];
                    ArrayReader.saveIntToBytes(message, data.length + 34, 0);
                    ArrayReader.saveIntToBytes(message, data.length + 30, 4);
                    ArrayReader.saveIntToBytes(message, 65664, 8);
                    ArrayReader.saveIntToBytes(message, data.length, 12);
                    ArrayReader.saveIntToBytes(message, 0, 16);
                    ArrayReader.saveIntToBytes(message, 0, 20);
                    ArrayReader.saveIntToBytes(message, 0, 22);
                    ArrayReader.saveIntToBytes(message, App.app.getUserID(), 26);
                    ArrayReader.saveIntToBytes(message, 0, 30);
                    ArrayReader.saveIntToBytes(message, roomID, 34);
                    byte[] newData = new byte[data.length + 38];
                    System.arraycopy(message, 0, newData, 0, message.length);
                    System.arraycopy(data, 0, newData, message.length, data.length);
                    // setUploadQuery must have been called before any data is produced here.
                    query_line.addQ(newData);
                } else {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void setUploadQuery(FrameQuery<byte[]> query_line) {
        this.query_line = query_line;
    }

    /**
     * Synchronized on the view, the same monitor the record thread holds while reading the queue.
     */
    private synchronized void queuePoint(Point_Operation point) {
        pointQueue.addLast(point);
    }


    /**
     * Pairs a paint with either a path or a single point; whichever one isn't given stays null.
     */
    public class MyPath{
        Path path;
        Paint paint;
        Point point;
        public MyPath(Path path, Paint paint){
            this.path = path;
            this.paint = paint;
        }

        public MyPath(Point point, Paint paint){
            this.point = point;
            this.paint = paint;
        }
    }

    /**
     * Touches are mapped into image coordinates by reversing onDraw's transform: with scale 0.5
     * and offsetY 100, a touch at (200,300) becomes (400,800). Operation ids 2, 1 and 3 mark
     * stroke start, move and end, matching workPoint. Points are only queued for upload and are
     * not added to the pens here. It returns true so that move and up events keep arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int maxLenth=16;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                clickX = touchX;
                clickY = touchY;
                if (isInTable) {
                    Point_Operation point = new Point_Operation();
                    point.x = (int) (touchX / scaleX);
                    point.y = (int) ((touchY + offsetY) / scaleX);
                    point.ToolID = 2;
                    point.OperationID = 2;
                    point.Parameter1 = 0;
                    point.workTime = System.currentTimeMillis();
                    queuePoint(point);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float newX = event.getX();
                float newY = event.getY();
                // 移动超过4像素才记录一个点
                if (isInTable) {
                    // The 4 px threshold is measured from the last recorded point, because
                    // touchX and touchY are updated only when a point is recorded.
                    if(Math.abs(newX-touchX)>=4||Math.abs(newY-touchY)>=4) {
                        Point_Operation point = new Point_Operation();
                        point.x = (int) (newX / scaleX);
                        point.y = (int) ((offsetY + newY) / scaleX);
                        point.ToolID = 2;
                        point.OperationID = 1;
                        point.Parameter1 = 0;
                        point.workTime = System.currentTimeMillis();
                        queuePoint(point);
                        touchX = newX;
                        touchY = newY;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchX = event.getX();
                touchY = event.getY();
                if (isInTable) {
                    Point_Operation point = new Point_Operation();
                    point.x = (int) (touchX / scaleX);
                    point.y = (int) ((touchY+offsetY) / scaleX);
                    point.ToolID = 2;
                    point.OperationID = 3;
                    point.Parameter1 = 0;
                    point.workTime = System.currentTimeMillis();
                    queuePoint(point);
                }
                // Counts as a click when up lands within 16 px of down on both axes, whether or
                // not the view is in table.
                if (Math.abs(clickX - touchX) < maxLenth && Math.abs(clickY - touchY) < maxLenth) {
                    if (clickListener != null)
                        clickListener.onClick(this);
                }
                break;
        }
        return true;
    }

    /**
     * Reports the view height as the visible extent and offsetY as the scroll position for scroll
     * indicators.
     */
    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return (int)offsetY;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return 0;
    }

}
