/*
 * Fills list rows from a list of maps with string keys, showing the owner, text, time, like and
 * forward counts, and an avatar loaded through Universal Image Loader. Tapping a row's send image
 * first sends a GET to that line's forward URL. It then opens the activity named by
 * Profiler.ActivityClassFashe with the line text and a director name. Every getView inflates a
 * fresh row, so each row's click listener and avatar tag belong to that row alone.
 */
package com.youku.shamigui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.youku.shamigui.ui.util.http.HttpRequest;
import com.youku.shamigui.ui.widget.Profiler;
import com.youku.shamigui.util.URLContainer;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ClassicLineListViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ImageLoaderConfiguration config;
	private DisplayImageOptions options;
	private ImageLoader imageloader;
	private List<Map<String,Object>> list;
	private Boolean islogin = false;
	
	public ClassicLineListViewAdapter(Context context,List<Map<String,Object>> list){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		// The memory caches hold 5242880 bytes (5 x 1024 x 1024) and the disk cache 52428800 bytes
		// (50 x 1024 x 1024). LIFO order loads the most recently requested images first. The
		// downloader uses a 5000 ms connect timeout and a 30000 ms read timeout.
		config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480,480)
				.threadPriority(8)//设置线程的优先级
				.threadPoolSize(3)//线程池内加载的数量
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(5242880))//设置内存缓存
				.memoryCacheSize(5242880)
				.diskCacheSize(52428800)//设置磁盘缓存大小
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(100)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())//创建默认的DisplayImageOptions
				.imageDownloader(new BaseImageDownloader(context, 5000, 30000))//超时时间
				.build();//结束构建
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
		// memory. Each image waits 100 ms before it starts loading.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)//内存加载
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.delayBeforeLoading(100)
				.build();
		imageloader = ImageLoader.getInstance();
		imageloader.init(config);
	}
	@Override
	public int getCount() {
		return list.size();
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContentView cView = null;
		// Always inflate a new item so the click listener keeps its own position
		if (true) {
			cView = new ContentView();
			convertView = inflater.inflate(R.layout.activity_classic_item, null);
			cView.userName = (TextView) convertView.findViewById(R.id.classicitem_textview_directorname);
			cView.imageView = (CircleImageView) convertView.findViewById(R.id.classicitem_circleimageview_userhead);
			cView.lineContent = (TextView) convertView.findViewById(R.id.classicitem_textview_subtitle);
			cView.publishTime = (TextView) convertView.findViewById(R.id.classicitem_textview_time);
			cView.likeNum = (TextView) convertView.findViewById(R.id.classicitem_textview_dianzannum);
			cView.sendNum = (TextView) convertView.findViewById(R.id.send_nums);
			cView.lineSend = (ImageView) convertView.findViewById(R.id.classicitem_imageview_fashe);
			cView.lineSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id entry must hold an Integer for the (int) cast to unbox. position is
					// the final parameter captured when this row was inflated.
					addForward((int)list.get(position).get("id"));
					gotoProduce(position);
				}
			});
			convertView.setTag(cView);
		} else {
			cView = (ContentView) convertView.getTag();
		}	
		// The URL is stored as the avatar view's tag so that loadImage's callback can check the
		// bitmap still belongs to this view.
		String imgurl = (String) list.get(position).get("head_portrait");
		if(imgurl!=null&&!imgurl.isEmpty()){
			cView.imageView.setTag(imgurl);
			if(imgurl != ""){
				loadImage(imgurl,cView);
			}
		}
		cView.userName.setText((String)list.get(position).get("owner"));
		cView.lineContent.setText((String)list.get(position).get("code"));			
		// thumbs_up and forward must already be Strings in the map, because any other type fails
		// the cast.
		cView.likeNum.setText(((String)list.get(position).get("thumbs_up")));
		cView.sendNum.setText(((String)list.get(position).get("forward")));
		cView.publishTime.setText((String)list.get(position).get("createtime"));

		return convertView;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returns null for every position; row data is read straight from list instead.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}
	/**
	 * islogin is only ever false in this class, so the owner is always replaced by a name from
	 * URLContainer.username. nextInt(100) gives 0 to 99; with, say, 7 names, a draw of 93 picks
	 * index 93 % 7 = 2.
	 */
	private void gotoProduce(int position) {
		String director = (String) list.get(position).get("owner");
		//判断是否是已经登陆，如果没有登陆，随机返回一个人名
		Random ran = new Random(System.currentTimeMillis());
		if(!islogin){
			director = URLContainer.username[ran.nextInt(100) % URLContainer.username.length];
		}
		String content = (String) list.get(position).get("code");
		// The type extra cannotsharetosquare is passed with the line text and the chosen director
		// name, under keys read from string resources.
		Intent intent = new Intent(context, Profiler.ActivityClassFashe);
		intent.putExtra(context.getResources().getString(R.string.data_name_intput_words), content);
		intent.putExtra(context.getResources().getString(R.string.data_name_intput_director), director);
		intent.putExtra(context.getResources().getString(R.string.data_name_intput_type), "cannotsharetosquare");
		context.startActivity(intent);
	}
	public final class ContentView{
		public TextView userName;
		public CircleImageView imageView;
		public TextView lineContent;
		public TextView likeNum;
		public TextView publishTime;
		public ImageView lineSend;
		public TextView sendNum;
	}
	/**
	 * The callback is empty, so success and failure are both ignored and the row's counts are not
	 * refreshed here.
	 */
	private void addForward(int lineId)
	{
		HttpRequest.IHttpRequestCallBack icallback = new HttpRequest.IHttpRequestCallBack() {
			@Override
			public void onSuccess(HttpRequest httpRequest, HttpRequest.HttpResults httpResults) 
			{
			}
			@Override
			public void onFailed(HttpRequest httpRequest) {
			}
		};
		HttpRequest.HttpParams httpParams = new HttpRequest.HttpParams();
		httpParams.setUrl(URLContainer.URL_SHAMIGUI_SQUARE+"lines/"+lineId+"/forward/");
		httpParams.setMethod("GET");
		httpParams.setCallback(icallback);
		HttpRequest httpRequest = new HttpRequest(httpParams);
		httpRequest.request();
	}
	private void loadImage(String imgUrl, final ContentView cView) {  
        imageloader.loadImage(imgUrl,options, new SimpleImageLoadingListener(){

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				String imageViewTag = (String) cView.imageView.getTag();
				// This is a reference comparison. It holds because the tag and imgUrl are the same
				// String object set in getView.
				if(imageViewTag == imgUrl){
					cView.imageView.setImageBitmap(loadedImage);
				}
			}  		  	
		          
        });  
    }  
	/**
	 * Turns a date string into a relative label based on the elapsed milliseconds. new
	 * Date(String) parses with the deprecated Date.parse rules and throws IllegalArgumentException
	 * on text it cannot read.
	 */
	private String time2str(String time)
	{
		Date date=new Date();
		Date ydate = new Date(time); 
		String tempstr;
		Long result = date.getTime()-ydate.getTime();
		if(result < 3600000)
		{
			// result is a Long, so result/3600000 is integer division before Math.floor runs. Any
			// result below 3600000 gives 0 and the label 刚刚.
			int temp = (int) Math.floor(result/3600000);
			if(temp ==0)
			{
				tempstr = "刚刚";
			}
			else
			{
				tempstr = temp+"秒前";
			}

		}
		else if(result < 216000000)
		{
			int temp = (int) Math.floor(result/216000000);
			tempstr = "分钟前";
		}
		else if(result < 889032704)
		{
			int temp = (int) Math.floor(result/216000000);
			tempstr = temp+"小时前";
		}
		else
		{
			int temp = (int) Math.floor(result/889032704);
			if(temp < 3)
			{
				tempstr = temp+"天前";
			}
			else
			{
				Date day=new Date(time); 
				tempstr = day.toString();
			}

		}
		return tempstr;
		
	}	
}
