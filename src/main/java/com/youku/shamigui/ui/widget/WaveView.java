/*
 * Draws an animated liquid level inside a circle: two wave layers drift in opposite directions
 * over two concentric background disks. onMeasure sizes everything once and builds the two point
 * lists. updateRunnable then moves the points, raises the level toward mPercent and invalidates,
 * while onDraw turns the points into quadratic-curve paths and clips them to a disk. Callers must
 * call prepare(handler) before start(), since start posts a repeating tick on that handler. The
 * wave layer only appears after the first scheduled tick sets m_started.
 */
package com.youku.shamigui.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WaveView extends View {

    private float mLevelLine;      //当前波浪的高度
    private int mViewWidth;        //波浪图形的宽度
    private int mViewHeight;       //波浪图形的高度
    private int mContainerWidth;   //容器宽度
    private int mContainerHeight;  //容器高度

    private float mWaveHeight = 80;//波浪的高度
    private float mWaveWidth = 200;//波浪的宽度
    /**
     * Static, so it is shared by every instance; onMeasure overwrites it with mWaveWidth/50, so
     * the wave travels one wavelength in 50 ticks.
     */
    public static float SPEED = 1.7F;//波浪的移动速度

    /**
     * Grows by SPEED each tick and is reset to 0 on reaching mWaveWidth.
     */
    private float mMoveLen;        //波浪当前已移动的距离
    private boolean isMeasured = false; //是否已经测量过了
    private List<WaveView.Point> mPointsListFore; //存放波浪的点
    private List<WaveView.Point> mPointsListBack; //存放波浪的点
    private Paint mPaintFore;        //波浪画笔
    private Paint mPaintBack;        //波浪画笔
    private Paint mTextPaint;      //文本画笔


    private Path mWavePathFore;     //波浪的路径
    private Path mWavePathBack;     //波浪的路径

    private float mPercent = 0;    //当前百分比
    private int mColorFore;        //波浪颜色   
    private int mColorBack;        //波浪颜色   
    private int mColorWhite;        //白色   
    /**
     * X of the bottom-left corner where both closed wave paths end.
     */
    private float mLeftSide;        //波浪左范围

    public WaveView(Context context) {
        super(context);
        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 设置波浪满的百分比
     *
     * @param percent 百分比（0-1）
     */
    public void setPercent(float percent) {
        this.mPercent = percent;
    }

    /**
     * 重置波浪的位置
     */
    private void resetPoints() {
    	// Restores each point to x = i*W/4 - W, the same spacing onMeasure uses; after a shift of
    	// exactly one wavelength the shape looks the same, so the snap back is not visible.
    	mLeftSide = -mWaveWidth;
        for (int i = 0; i < mPointsListFore.size(); i++) {
            mPointsListFore.get(i).setX(i * mWaveWidth / 4 - mWaveWidth);
            mPointsListBack.get(i).setX(i * mWaveWidth / 4 - mWaveWidth);
        }
    }

    private void init() {
        //容器中点列表实例化
    	mPointsListFore = new ArrayList<Point>();
    	mPointsListBack = new ArrayList<Point>();
    	
        mColorWhite = 0xFFFFFFFF;
        mColorFore = 0xF0FFCD00;
        mPaintFore = new Paint();
        mPaintFore.setAntiAlias(true);
        mPaintFore.setStyle(Paint.Style.FILL);
        mPaintFore.setColor(mColorFore);
        
        mColorBack = 0xF0ED8400;
        mPaintBack = new Paint();
        mPaintBack.setAntiAlias(true);
        mPaintBack.setStyle(Paint.Style.FILL);
        mPaintBack.setColor(mColorBack);
        
        mTextPaint = new Paint();
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(30);
        
        mWavePathFore = new Path();
        mWavePathBack = new Path();
    }

	/**
	 * One animation step: shifts every point, recomputes its y from the current level, wraps after
	 * one wavelength and requests a redraw.
	 */
	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			//移动波浪    
	        mMoveLen += SPEED; //波浪X轴位移
	        //波浪Y轴位移，水位低于目标百分比时直接升到 y = mViewHeight*（1-mPercent）
	        float currentPercent = 1 - mLevelLine/mViewHeight;
	        if(currentPercent < mPercent)
	        	mLevelLine = mViewHeight * (1 - mPercent);
	        mLeftSide += SPEED; //波浪左范围X轴
	
	        // Front points move right and back points move left; within each group of four, points
	        // 0 and 2 lie on the level line and 1 and 3 are control points offset by mWaveHeight,
	        // mirrored between the two layers.
	        for (int i = 0; i < mPointsListFore.size(); i++) {
	            mPointsListFore.get(i).setX(mPointsListFore.get(i).getX() + SPEED);
	            mPointsListBack.get(i).setX(mPointsListBack.get(i).getX() - SPEED);
	            int which = i % 4;
	            switch (which) {
	                case 0:
	                case 2:
	                    mPointsListFore.get(i).setY(mLevelLine);
	                    mPointsListBack.get(i).setY(mLevelLine);
	                    break;
	                case 1:
	                    mPointsListFore.get(i).setY(mLevelLine + mWaveHeight);
	                    mPointsListBack.get(i).setY(mLevelLine - mWaveHeight);
	                    break;
	                case 3:
	                    mPointsListFore.get(i).setY(mLevelLine - mWaveHeight);
	                    mPointsListBack.get(i).setY(mLevelLine + mWaveHeight);
	                    break;
	                default:
	                    break;
	            }
	        }
	        //形成闭环的波浪
	        if (mMoveLen >= mWaveWidth) {
	            mMoveLen = 0;
	            resetPoints();
	        }
	        invalidate();
		}
	};
	/**
	 * Runs one update step for any message, on the thread whose Looper it was created on.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateRunnable.run();
		}
	};

	private Handler m_handler = null;
	private Runnable m_update = null;
	/**
	 * Set by the first scheduled tick; onDraw skips the wave layer until then.
	 */
	private boolean m_started = false;
	
	/**
	 * Keeps only the first handler passed, then runs one step so the points take the level-line y
	 * values before the first draw.
	 */
	public void prepare(Handler handler){
		if(m_handler == null)
			m_handler = handler;
		updateRunnable.run();
	}
	/**
	 * The tick runnable is created once, so removeCallbacks always targets the same instance and
	 * repeated start calls do not stack several loops.
	 */
	public void start(){
		m_handler.removeCallbacks(m_update);
		if(m_update == null){
			m_update = new Runnable() {
				public void run() {
					updateRunnable.run();
					m_started = true;
					// 1000/33 is integer division, giving 30 ms between ticks.
					m_handler.postDelayed(m_update, 1000/33);
				}
			};
		}
		m_handler.post(m_update);
	}

	
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measured only once; later layout passes do not rebuild the sizes or the points.
        if (!isMeasured) {
            isMeasured = true;
            //测量容器宽度
            mContainerWidth = getMeasuredWidth();
            //测量容器高度
            mContainerHeight = getMeasuredHeight();
            //测量View宽度
            mViewHeight = mContainerHeight * 9 / 10;
            mViewWidth = mContainerWidth * 9 / 10;
            // The level starts at the bottom, which is an empty fill.
            mLevelLine = mViewHeight;

            //初始化波浪的四个参数
            mWaveHeight = mViewWidth / 5.0F;
            mWaveWidth = mViewWidth * 1.5F;
            mLeftSide = -mWaveWidth;
            SPEED = mWaveWidth/50;

            //初始化布局中点的位置
            int number = (int) Math.round(mViewWidth / mWaveWidth + 0.5);
            
            for (int i = 0; i < ((number * 4) + 5)*2; i++) {
            	float x=  (i * mWaveWidth / 4 - mWaveWidth);
            	float y = 0;
            	float y2 = 0;
                switch (i % 4) {
                    case 0:
                    case 2:
                    	y = mLevelLine;
                        break;
                    case 1:
                    	y = mLevelLine + mWaveHeight;
                    	y2 = mLevelLine - mWaveHeight;
                        break;
                    case 3:
                    	y = mLevelLine - mWaveHeight;
                    	y2 = mLevelLine + mWaveHeight;
                        break;
                    default:
                        break;
                }
                mPointsListFore.add(new Point(x, y));
                mPointsListBack.add(new Point(x, y2));
            }
        }
    }
    
    /**
     * Returns a square ARGB bitmap, transparent outside a filled circle of diameter size; it is
     * used both as the clip mask and for the background disks.
     */
    private Bitmap createCircleImage(int size, int color) {
    	Paint paint = new Paint();
    	paint.setColor(color);
    	paint.setAntiAlias(true);
    	Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(target);  
    	canvas.drawCircle(size/2, size/2, size/2, paint);  
    	return target;
    }
    int m_bitmap_size = 0;
    Bitmap m_bitmap_mask = null;
    Bitmap m_bitmap_back0 = null;
    Bitmap m_bitmap_back1 = null;
    Paint m_bitmap_paint = null;
    Paint m_white_paint = null;
    private PorterDuffXfermode m_bitmap_xfermode = null;
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// With a 300 px container and 270 px view, xoffset0 is 7 and xoffset1 is 15, which roughly
    	// centers the 285 px white disk and the 270 px wave disk inside the 300 px back disk.
    	int xoffset0 = (mContainerWidth-mViewWidth)/4;
    	int yoffset0 = xoffset0;
    	int xoffset1 = (mContainerWidth-mViewWidth)/2;
    	int yoffset1 = xoffset1;
    	
    	// Built on the first draw from the measured sizes and never rebuilt afterwards.
    	if(m_bitmap_mask == null){
    		m_bitmap_mask = createCircleImage(mViewWidth, mColorWhite);
    		m_bitmap_back0 = createCircleImage(mContainerWidth, mColorBack);
    		m_bitmap_back1 = createCircleImage((mContainerWidth+mViewWidth)/2, mColorWhite);
    	}
    	if(m_bitmap_paint == null){
    		m_bitmap_paint = new Paint();
    		m_bitmap_paint.setDither(true);
    		m_bitmap_paint.setFilterBitmap(true);
    	}
    	if(m_bitmap_xfermode == null){
    		m_bitmap_xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN); 
    	}
    	
    	mWavePathFore.reset();
    	mWavePathFore.moveTo(mPointsListFore.get(0).getX(), mPointsListFore.get(0).getY());
        int i;
        // Each quadTo uses an odd point as the control and the next even point as the end. With 18
        // points the loop stops at i = 16, so the edge drops from point 16 to the bottom and point
        // 17 is not drawn.
        for (i = 0; i < mPointsListFore.size() - 2; i = i + 2) {
        	mWavePathFore.quadTo(mPointsListFore.get(i + 1).getX(), mPointsListFore
                    .get(i + 1).getY(), mPointsListFore.get(i + 2).getX(), mPointsListFore
                    .get(i + 2).getY());
        }
    	mWavePathFore.lineTo(mPointsListFore.get(i).getX(), mViewHeight);
    	mWavePathFore.lineTo(mLeftSide, mViewHeight);
    	mWavePathFore.close();

    	mWavePathBack.reset();
    	mWavePathBack.moveTo(mPointsListBack.get(0).getX(), mPointsListBack.get(0).getY());
    	for (i = 0; i < mPointsListBack.size() - 2; i = i + 2) {
    		mWavePathBack.quadTo(mPointsListBack.get(i + 1).getX(), mPointsListBack
                    .get(i + 1).getY(), mPointsListBack.get(i + 2).getX(), mPointsListBack
                    .get(i + 2).getY());
    	}
    	mWavePathBack.lineTo(mPointsListBack.get(i).getX(), mViewHeight);
    	mWavePathBack.lineTo(mLeftSide, mViewHeight);
    	mWavePathBack.close();
    	
    	//先画出两层波浪，再用圆形遮罩裁剪
    	final Bitmap bitmap = Bitmap.createBitmap(mViewWidth, mViewWidth, Bitmap.Config.ARGB_8888);
    	final Canvas c = new Canvas(bitmap);
    	c.drawPath(mWavePathFore, mPaintFore);
    	c.drawPath(mWavePathBack, mPaintBack);
    	// DST_IN keeps the wave pixels only where the mask disk is opaque; the xfermode is cleared
    	// afterwards because the same paint is reused.
    	m_bitmap_paint.setXfermode(m_bitmap_xfermode);
    	c.drawBitmap(m_bitmap_mask, 0, 0, m_bitmap_paint);
    	m_bitmap_paint.setXfermode(null);

    	// drawBitmap applies the paint's alpha, so each layer is drawn with the 0xF0 alpha taken
    	// from mColorFore.
    	canvas.drawBitmap(m_bitmap_back0, 0, 0, mPaintFore);
    	canvas.drawBitmap(m_bitmap_back1, xoffset0, yoffset0, mPaintFore);
    	if(m_started)
    		canvas.drawBitmap(bitmap, xoffset1, yoffset1, mPaintFore);
    	bitmap.recycle();
    }
    
    /**
     * A mutable coordinate pair that the tick updates in place.
     */
    class Point {
        private float x;
        private float y;

        /*Getter & Setter*/
        public float getX() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
		}

		public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

}
