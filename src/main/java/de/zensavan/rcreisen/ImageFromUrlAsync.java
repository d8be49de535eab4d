/*
 * Downloads and decodes an image on a new thread as soon as the object is constructed. It then
 * posts to the target view, so the bitmap is set and the listener is called on the UI thread. Any
 * exception ends the thread silently: the view keeps its current image and the listener is not
 * called.
 */
package de.zensavan.rcreisen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.EventListener;

class ImageFromUrlAsync
{
    ImageView view;
    private Bitmap bitmap;
    private String imgUrl;
    interface OnLoadComplete extends EventListener{
    	void onLoadComplete(ImageView view, Bitmap bitmap); 
    };
    private OnLoadComplete onLoad;
    
    public ImageFromUrlAsync(ImageView dst, final String imageUrl, final OnLoadComplete listener)
    {
    	imgUrl = imageUrl;
    	view= dst;
    	onLoad = listener;
        new Thread(new Runnable(){
            public void run(){
              //This is the code that will run in a separate thread
            	try {
					URL url = new URL(imgUrl);
		            URLConnection connection = url.openConnection();
		            connection.connect();
		            InputStream is = connection.getInputStream();
		            bitmap = BitmapFactory.decodeStream(is);
		            is.close();
		    
		            // BitmapFactory returns null for data it cannot decode, so the view and the
		            // listener can receive null here.
		            view.post(new Runnable(){
		                public void run(){
		                  //Update the UI here

		                	view.setImageBitmap(bitmap);
		                	
		                	if(onLoad != null)
		                		onLoad.onLoadComplete(view, bitmap);
		                }
		            });
            	} catch (Exception e) {}
            }
        }).start();
    }
}
