/*
 * Runs FFmpeg jobs through the library and reports their results to one TranscodeProcessCallback.
 * setCallback must come first: it stores the context and callback, gets the FFmpeg instance and
 * loads the binary, and every other method uses these. Each job goes through execFFmpegBinary,
 * which forwards progress, success and failure. StartCopyVideo also sets the frame total that the
 * progress handler divides by.
 */
package com.youku.shamigui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.youku.libffmpeg.ExecuteBinaryResponseHandler;
import com.youku.libffmpeg.FFmpeg;
import com.youku.libffmpeg.LoadBinaryResponseHandler;
import com.youku.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.youku.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.youku.shamigui.ui.util.StreamInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TranscodeUnit {
	FFmpeg ffmpeg ;
	private Context mcontext = null;
	/**
	 * Sum over phrases of duration times 25, truncated per phrase.
	 */
	private int iTotalframes;
	private TranscodeProcessCallback mcallback;
	public TranscodeUnit()
	{
	}
	/**
	 * Needs setCallback first, because ffmpeg is only assigned there.
	 */
	public void Interrupt()
	{
		ffmpeg.killRunningProcesses();
	}
    public void setCallback(Context context,TranscodeProcessCallback callback)
    {
    	mcontext=context;
    	mcallback=callback;
    	ffmpeg =FFmpeg.getInstance(context);
    	loadFFMpegBinary();
    }
    /**
     * A load failure or an unsupported device shows a dialog. The callback is not told.
     */
    private void loadFFMpegBinary() 
    {
	    try 
	    {
	            ffmpeg.loadBinary(new LoadBinaryResponseHandler() 
	            {
	                @Override
	                public void onFailure() 
	                {
	                	showUnsupportedExceptionDialog();
	                }
	
	            });
	    } 
	    catch (FFmpegNotSupportedException e) 
	    {
	            showUnsupportedExceptionDialog();
	    }
    }
    /**
     * Splits on single spaces, so a path that contains spaces becomes several arguments. Returns
     * true right away, and the outcome arrives through the callback.
     */
    public boolean StartTranscode(String cmd,String output_video)
    {
        String[] command=cmd.split(" ");
    	if (command.length != 0) 
        {
              execFFmpegBinary(command,output_video);
        } 
        return true;
    }
    /**
     * Writes a concat list of the phrases and runs a stream-copy join. It then returns, without
     * running it, a second command that overlays the sentence images. Returns " " when there are
     * no phrases.
     */
    public String StartCopyVideo(StreamInfo streamInfo)
    {
    	if(streamInfo.phrases_num<=0)
    		return " ";
    	iTotalframes=0;
    	FileOutputStream fos;
        try {
		    	// Each line is "file '<path>'" followed by the two-byte separator. Write errors
		    	// are only printed, and the concat command below still runs.
		    	fos = new FileOutputStream(streamInfo.output.output_dir+"filelist.txt");
		    	byte[] enter_data = {0x0d,0x0a};
		        String enter_str =new String(enter_data);
		    	for(int i=0;i<streamInfo.phrases_num;i++)
		    	{
			        String strcmd = "file '"+streamInfo.phrases[i].path_local+"'"+enter_str;
			        // For example, a 2.4 s phrase adds 60 to the total.
			        iTotalframes+=(int)(streamInfo.phrases[i].duration*25);
			        fos.write(strcmd.getBytes());
			        File myFile = new File(streamInfo.phrases[i].path_local);
			        if(myFile.exists())
			        {
			            System.out.println("文件已经存在");
			        }
		    	}
		        fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// -y overwrites the output, -f concat reads the list file and -safe 0 accepts any path.
    	// With -codec copy, the streams are joined without re-encoding.
    	String cmd = "-y -f concat -safe 0 -i ";
    	cmd += streamInfo.output.output_dir+"filelist.txt";
        String[] command=(cmd+" -codec copy "+streamInfo.output.output_video).split(" ");
    	// Input 0 is the same concat list, then inputs 1 to n are the sentence images, then the
    	// director image looped for 1.5 s is input n+1.
    	String cmdtranscode = cmd ; //to add sentence
    	for(int i=0;i<streamInfo.sentences_num;i++)
    	{
    		cmdtranscode += " -i "+streamInfo.sentences[i].image_local;
    	}
    	cmdtranscode += " -loop 1 -t 1.5 -i "+streamInfo.output.director_image;
    	if(streamInfo.sentences_num>0)
    	{
    		// Each image is centred horizontally with its bottom edge at H-h*1.8, shown only
    		// between its timestamps, and chained through [tmp]. With two sentences this gives
    		// [0:v][1:v]…[tmp];[tmp][2:v]…[tmp];[tmp][3]concat, which appends the director image.
    		cmdtranscode += " -filter_complex [0:v][1:v]overlay=(W-w)/2:H-h*1.8:enable='between(t,"+Double.toString(streamInfo.sentences[0].timestamp_start)+","+Double.toString(streamInfo.sentences[0].timestamp_end)+")'[tmp];";
    		for(int i=1;i<streamInfo.sentences_num;i++)
    		{
    			cmdtranscode += "[tmp]["+Integer.toString(i+1) +":v]overlay=(W-w)/2:H-h*1.8:enable='between(t,"+Double.toString(streamInfo.sentences[i].timestamp_start)+","+Double.toString(streamInfo.sentences[i].timestamp_end)+")'[tmp];";
    		}
    		cmdtranscode += "[tmp]["+(streamInfo.sentences_num+1) +"]concat";
    	}
    	// The first output is the encoded video. The second takes one frame at 0.20 s as the
    	// snapshot.
    	cmdtranscode += " -vcodec libx264 -threads 4 -thread_type frame -preset ultrafast -tune zerolatency -strict -2 "+streamInfo.output.output_videost;
    	cmdtranscode += " -ss 0.20 -vframes 1 "+streamInfo.output.output_snap;
        if (command.length != 0) 
        {
              execFFmpegBinary(command,streamInfo.output.output_video);
        } 
        return cmdtranscode;
    }
    public boolean StartCutSnapshot(String input_video,String output_snap)
    {
        // The thumbnail filter picks one frame, which is scaled to 160x90 and written over any
        // existing file.
        String[] command=("-i "+input_video+" -vf thumbnail -s 160x90 -vframes 1 -y "+output_snap).split(" ");
        if (command.length != 0) 
        {
              execFFmpegBinary(command,output_snap);
        } 
        return true;
    }
    private void execFFmpegBinary(final String[] command,final String outputfile) 
    {
	    try 
	    {
	            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() 
	            {
	                    @Override
	                    public void onFailure(String s)
	                    {
	                    	mcallback.onFailure(s);
	                    }
	
	                    @Override
	                    public void onSuccess(String s) 
	                    {
	                    	mcallback.onSuccess(s);
	                    }
	
	                    @Override
	                    public void onProgress(String s) 
	                    {
	                    	// Progress is the number after the "frame=" token divided by
	                    	// iTotalframes. Only StartCopyVideo sets that total, so other commands
	                    	// divide by whatever it last was.
	                    	String[] rs=s.split(" +");
	                    	int index = 0;
	                    	int len_rs = rs.length;
	                    	for(int i=0;i<len_rs;i++)
	                    	{
	                    		if(rs[i].equals("frame="))
	                    			index=Integer.valueOf(rs[i+1]);
	                    	}
	                    	mcallback.SendTranscodingPercent(index/(float)iTotalframes);
	                    }
	
	                    @Override
	                    public void onStart() 
	                    {
	                    }
	
	                    @Override
	                    public void onFinish() 
	                    {
	                    }
	      },outputfile);
	    } 
	    catch (FFmpegCommandAlreadyRunningException e) 
	    {
	            mcallback.onFailure(e.getMessage());
	    }
    }
    private void showUnsupportedExceptionDialog() 
    {
	    // Not cancelable, so only the OK button, which does nothing else, closes it.
	    new AlertDialog.Builder(mcontext)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(mcontext.getString(R.string.device_not_supported))
            .setMessage(mcontext.getString(R.string.device_not_supported_message))
		    .setCancelable(false)
		    .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() 
		    {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            }
		    })
            .create()
            .show();
    }
    public Handler mPlayMsgHandler = null;
	/**
	 * All three methods go to the single callback given to setCallback.
	 */
	public interface TranscodeProcessCallback {
		/**
		 * transcoding process progress
		 *
		 * @param percent
		 */
	    public void SendTranscodingPercent(float percent);
	    public void onFailure(String message);
	    public void onSuccess(String message);
	}
}
