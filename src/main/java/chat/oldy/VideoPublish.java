/*
 * Builds a sheet where the user picks a cover for a video before publishing: either a frame taken
 * from the video at a slider position, or an image they choose. It then passes the video and the
 * cover's JPEG bytes to CreatorVideo.upload. show builds the views and calls loadFrame if there is
 * no poster yet. loadFrame and cover decode on a.work and post results back to the UI thread. Both
 * increase generation so that only the newest request's result is applied, and both keep loading
 * true meanwhile to block the buttons. Frame results are dropped, and a picked cover is not shown,
 * once a.vault no longer matches the vault captured at construction.
 */
package chat.oldy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/** Sheet for picking a video cover (frame or own image) before publishing. */
final class VideoPublish {
    /**
     * owner is the vault that was active when the sheet was created. Publishing and frame results
     * are accepted only while a.vault is still that same object.
     */
    final MainActivity a; final Uri video; final String target,caption; final Vault owner;
    /**
     * poster is the bitmap on screen and custom is the JPEG sent as the cover. A finished frame or
     * picked image replaces both together.
     */
    TextView publish,status; ImageView image; SeekBar timeline; Bitmap poster; byte[]custom;
    /**
     * ratio is displayed width over height and stays at 16:9 until a frame load reads the real
     * size. durationMs starts at 1 so the slider math never divides by zero. generation counts
     * requests so that late results from older requests can be recognised.
     */
    float ratio=16f/9f; long durationMs=1,frameMs=1000; boolean loading,ownCover; int generation;
    VideoPublish(MainActivity a,Uri video,String target,String caption){this.a=a;this.video=video;this.target=target;this.caption=caption;owner=a.vault;}

    /**
     * Adds a full-width, card-styled tap target whose action is skipped while a decode is in
     * progress.
     */
    TextView inline(LinearLayout layout,String text,Runnable act){
        TextView button=a.label(text,15,a.light?0xff366aaf:a.GREEN);
        button.setPadding(a.dp(16),a.dp(14),a.dp(16),a.dp(14));button.setMinHeight(a.dp(52));
        button.setBackground(a.shape(a.CARD,14));button.setOnClickListener(v->{if(!loading)act.run();});layout.addView(button,new LinearLayout.LayoutParams(-1,-2));
        return button;
    }
    void show(){
        LinearLayout layout=a.col();a.paragraph(layout,I18n.t("Выбери кадр ползунком или загрузи свою картинку. Обложка сохранит пропорции ролика."));a.space(layout,12);
        AspectMediaFrame frame=new AspectMediaFrame(a,false);image=new AspectMediaFrame.Cover(a,frame);layout.addView(frame,new LinearLayout.LayoutParams(-1,-2));frame.addView(image,new FrameLayout.LayoutParams(-1,-1));
        if(poster!=null)image.setImageBitmap(poster);
        status=a.label(I18n.t(ownCover?"Твоя обложка":"Кадр из видео"),12,a.MUTED);a.space(layout,8);layout.addView(status);
        // The slider runs from 0 to 1000 as thousandths of the duration, so frameMs 30000 in a
        // 120000 ms clip puts it at 250. The min keeps it at or below the end.
        timeline=new SeekBar(a);timeline.setMax(1000);timeline.setProgress((int)Math.min(1000L,frameMs*1000L/Math.max(1L,durationMs)));timeline.setContentDescription(I18n.t("Выбрать кадр из видео"));layout.addView(timeline,new LinearLayout.LayoutParams(-1,a.dp(48)));
        // Only user drags move frameMs and update the label. For example, progress 500 of a 125000
        // ms clip gives 62500 ms, shown as 1:02. Programmatic setProgress calls are ignored.
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean user){if(user){frameMs=durationMs*p/1000L;status.setText(I18n.t("Кадр · ")+String.format(java.util.Locale.ROOT,"%d:%02d",frameMs/60000L,(frameMs/1000L)%60));}}
            // The frame is decoded once, when the finger lifts, rather than on every progress
            // step.
            public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){ownCover=false;loadFrame();}});
        // The chosen image returns to the activity under request code 39; nothing in this class
        // reads that result.
        inline(layout,I18n.t("Загрузить свою обложку"),()->a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),39));
        a.space(layout,8);inline(layout,I18n.t("Использовать кадр из видео"),()->{ownCover=false;loadFrame();});a.space(layout,14);
        // Upload is refused while a decode is running or after the vault has changed. custom may
        // be null when no cover could be produced.
        publish=a.button(I18n.t("Опубликовать видео"),true,()->{if(!loading&&a.vault==owner)CreatorVideo.upload(a,video,target,caption,custom);});
        // Showing the sheet again after a cover pick keeps the existing poster instead of decoding
        // a frame again.
        publish.setEnabled(!loading);layout.addView(publish);a.sheet(I18n.t("Видео и обложка"),layout);if(poster==null)loadFrame();
    }
    /**
     * Extracts the frame at frameMs off the UI thread and records the clip's aspect ratio and
     * duration. It stores the frame as both the poster and the JPEG cover.
     */
    void loadFrame(){
        // frameMs is copied now so that later slider moves do not change which frame this request
        // fetches.
        final int request=++generation;loading=true;if(publish!=null)publish.setEnabled(false);final long at=frameMs;
        a.work.execute(()->{
            // A request that was superseded before the worker started is skipped without touching
            // the retriever.
            if(request!=generation)return; MediaMetadataRetriever retriever=new MediaMetadataRetriever();Bitmap decoded=null;
            try{retriever.setDataSource(a,video);int width=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String turn=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);int rotation=turn==null?0:Integer.parseInt(turn);
                // A 90 or 270 degree rotation swaps the sides, so 1920x1080 rotated 90 gives a
                // ratio of 0.5625. A missing metadata value throws before this point and leaves
                // decoded null.
                ratio=(rotation%180==0)?(float)width/height:(float)height/width;String duration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);durationMs=Math.max(1L,Long.parseLong(duration));
                // The longer side is capped at 1280: ratio 16:9 gives 1280x720, and ratio 0.5625
                // gives 720x1280.
                int maxSide=1280,targetWidth=ratio>=1f?maxSide:Math.max(1,Math.round(maxSide*ratio)),targetHeight=ratio>=1f?Math.max(1,Math.round(maxSide/ratio)):maxSide;
                // The requested time is clamped to at least 100 ms before the end and converted to
                // microseconds, the unit the retriever takes; 5000 ms becomes 5000000.
                long frameTime=Math.min(at,Math.max(0L,durationMs-100L))*1000L;
                // API 27 and later can decode straight to the target size. Older versions decode
                // at full size and are downscaled here, recycling the full bitmap when a new one
                // was made.
                if(Build.VERSION.SDK_INT>=27)decoded=retriever.getScaledFrameAtTime(frameTime,MediaMetadataRetriever.OPTION_CLOSEST,targetWidth,targetHeight);
                else{decoded=retriever.getFrameAtTime(frameTime,MediaMetadataRetriever.OPTION_CLOSEST);if(decoded!=null&&(decoded.getWidth()>targetWidth||decoded.getHeight()>targetHeight)){float scale=Math.min((float)targetWidth/decoded.getWidth(),(float)targetHeight/decoded.getHeight());Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);if(scaled!=decoded)decoded.recycle();decoded=scaled;}}
                // If no frame was obtained near the requested time, fall back to the frame the
                // retriever returns for time 0.
                if(decoded==null)decoded=retriever.getFrameAtTime(0);
            }catch(Exception ignored){}finally{try{retriever.release();}catch(Exception ignored){}}
            // The JPEG is encoded on the worker so the UI thread only swaps references. A stale or
            // foreign-vault result recycles its bitmap, since nothing else holds it. Otherwise the
            // slider is resynced to frameMs using the possibly updated duration.
            byte[]bytes=encode(decoded);Bitmap shown=decoded;a.runOnUiThread(()->{if(request!=generation||a.vault!=owner){if(shown!=null)shown.recycle();return;}loading=false;poster=shown;custom=bytes;ownCover=false;if(image!=null)image.setImageBitmap(shown);if(publish!=null)publish.setEnabled(true);if(timeline!=null)timeline.setProgress((int)Math.min(1000L,frameMs*1000L/Math.max(1L,durationMs)));
                if(status!=null)status.setText(I18n.t(shown==null?"Не удалось получить кадр. Можно загрузить обложку.":"Кадр из видео"));});
        });
    }
    /**
     * Encodes as JPEG at quality 88. Null input gives null, so custom becomes null when no frame
     * was decoded.
     */
    static byte[] encode(Bitmap bitmap){if(bitmap==null)return null;java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.JPEG,88,output);return output.toByteArray();}
    /**
     * Loads a user-picked image, turns it upright using its EXIF orientation, centre-crops it to
     * the video's ratio and stores it as the cover. It then rebuilds the sheet to show the cover.
     * Failures are reported through a.error.
     */
    void cover(Uri uri){
        final int request=++generation;loading=true;
        a.work.execute(()->{try{
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;try(InputStream pixels=a.getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(pixels,null,bounds);}
            // Only the header is read first. Images with no size, or with more than 160 million
            // pixels, are rejected before any pixel memory is allocated.
            if(bounds.outWidth<1||bounds.outHeight<1||(long)bounds.outWidth*bounds.outHeight>160_000_000L)throw new IOException(I18n.t("Не удалось открыть изображение"));
            // The subsample factor aims for a longer side near 1800: 4000x3000 gives 4000/1800 =
            // 2, which halves each side. The stream is reopened because the bounds pass consumed
            // it.
            int sample=Math.max(1,Math.max(bounds.outWidth,bounds.outHeight)/1800);bounds.inSampleSize=sample;bounds.inJustDecodeBounds=false;Bitmap decoded;try(InputStream pixels=a.getContentResolver().openInputStream(uri)){decoded=BitmapFactory.decodeStream(pixels,null,bounds);}
            // Unreadable EXIF leaves the image as decoded
            if(decoded==null)throw new IOException(I18n.t("Не удалось открыть изображение"));try(InputStream orientation=a.getContentResolver().openInputStream(uri)){int flip=new ExifInterface(orientation).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);Matrix spin=new Matrix();switch(flip){case ExifInterface.ORIENTATION_ROTATE_90:spin.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:spin.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:spin.setRotate(270);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:spin.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:spin.setScale(1,-1);break;case ExifInterface.ORIENTATION_TRANSPOSE:spin.setRotate(90);spin.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:spin.setRotate(270);spin.postScale(-1,1);break;}if(!spin.isIdentity())decoded=Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),spin,true);}catch(Exception ignored){}
            // Centre-crops to ratio: a 3000x2000 image (1.5) against 16:9 keeps width 3000 and
            // cuts height to 1688. Wider sources keep their height and cut width instead.
            int width=decoded.getWidth(),height=decoded.getHeight();float source=(float)width/height;if(source>ratio)width=Math.max(1,Math.round(height*ratio));else height=Math.max(1,Math.round(width/ratio));
            // The offsets centre the crop, here (2000-1688)/2 = 156 rows from the top. The result
            // is then shrunk so its longer side is at most 1440, giving 1440x810; smaller images
            // are not enlarged.
            Bitmap cropped=Bitmap.createBitmap(decoded,(decoded.getWidth()-width)/2,(decoded.getHeight()-height)/2,width,height);float scale=Math.min(1f,1440f/Math.max(width,height));Bitmap compact=Bitmap.createScaledBitmap(cropped,Math.max(1,Math.round(width*scale)),Math.max(1,Math.round(height*scale)),true);
            // A cover whose JPEG exceeds 1,050,000 bytes is rejected rather than recompressed.
            java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream();compact.compress(Bitmap.CompressFormat.JPEG,88,output);if(output.size()>1_050_000)throw new IOException(I18n.t("Обложка слишком большая. Выбери другое изображение"));
            // A superseded request discards its result. show is called again only while the vault
            // is unchanged, so the status label reads as the user's own cover.
            byte[]bytes=output.toByteArray();a.runOnUiThread(()->{if(request!=generation)return;loading=false;custom=bytes;poster=compact;ownCover=true;if(a.vault==owner)show();});
        }catch(Exception error){a.runOnUiThread(()->{if(request!=generation)return;loading=false;a.error(Api.message(error));});}});
    }
    /**
     * Makes a tiny base64 JPEG preview from encoded image bytes. It tries longer sides of 280,
     * 210, 160 and 100 pixels at quality 65 and returns the first that fits in 7800 bytes.
     * Undecodable input, or no size that fits, gives an empty string; once decoded, the source is
     * recycled on every path.
     */
    static String small(byte[]original){Bitmap source=BitmapFactory.decodeByteArray(original,0,original.length);if(source==null)return"";try{for(int edge:new int[]{280,210,160,100}){float scale=(float)edge/Math.max(source.getWidth(),source.getHeight());Bitmap scaled=Bitmap.createScaledBitmap(source,Math.max(1,Math.round(source.getWidth()*scale)),Math.max(1,Math.round(source.getHeight()*scale)),true);java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream();scaled.compress(Bitmap.CompressFormat.JPEG,65,output);if(scaled!=source)scaled.recycle();if(output.size()<=7800)return Crypto.b64(output.toByteArray());}return"";}finally{source.recycle();}}
}
