/*
 * Records audio by launching the system sound-recorder intent, then resolves the returned content
 * URI to a file path through a media query. s3eAudioCaptureToFile creates an AudioCaptureResult,
 * startCaptureAudio fills in its error code and path, and that same object is returned. getPath
 * does the URI-to-path lookup.
 */
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

public class s3eAudioCapture{
	
	public class AudioCaptureResult {
	    public AudioCaptureResult(int error, String path) {
	        m_Path = path;
	        m_Error = error;
	    }
	    
		public String m_Path;
		public int    m_Error;
	};
	
	static final int S3E_AUDIOCAPTURE_ERR_NONE        = 0;
	static final int S3E_AUDIOCAPTURE_ERR_PARAM        = 1;
	static final int S3E_AUDIOCAPTURE_ERR_ACCESS       = 13;
	static final int S3E_AUDIOCAPTURE_ERR_NOT_FOUND    = 4;
	static final int S3E_AUDIOCAPTURE_ERR_UNAVAIL      = 5;
	static final int S3E_AUDIOCAPTURE_ERR_DEVICE       = 6;
	static final int S3E_AUDIOCAPTURE_ERR_UNSUPPORTED  = 7;
	static final int S3E_AUDIOCAPTURE_ERR_MEM          = 8;
	static final int S3E_AUDIOCAPTURE_ERR_ALREADY_IN_PROGRESS = 1002;
	static final int S3E_AUDIOCAPTURE_ERR_CANCELLED = 1001;

	public AudioCaptureResult s3eAudioCaptureToFile()
	{
		AudioCaptureResult result = new AudioCaptureResult( S3E_AUDIOCAPTURE_ERR_NONE, "");
		startCaptureAudio(result);		
		return result;
	}
	
	// Records audio through the system sound recorder activity.
	private void startCaptureAudio(AudioCaptureResult result) {
		Intent i = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		if(i == null ) {
			result.m_Error = S3E_AUDIOCAPTURE_ERR_UNAVAIL;
			return;
		}	
		// A null result from the activity is treated as a cancelled capture.
		Intent returnedData = LoaderActivity.m_Activity.ExecuteIntent(i);
		if(returnedData == null)
		{
		    LoaderAPI.trace("Activity returned null, assuming cancelled");
		    result.m_Error = S3E_AUDIOCAPTURE_ERR_CANCELLED;
		    return;
		}
		
		Uri uri = returnedData.getData();
        // Both a missing URI and an unresolvable path report S3E_AUDIOCAPTURE_ERR_DEVICE, and
        // m_Path stays empty.
        if(uri == null)
        {
            result.m_Error = S3E_AUDIOCAPTURE_ERR_DEVICE;
            return;
        }
        String path = getPath(uri);
        if( path != null ) {
            result.m_Error = S3E_AUDIOCAPTURE_ERR_NONE;
            result.m_Path = "raw://" + path;            
        } else {
            result.m_Error = S3E_AUDIOCAPTURE_ERR_DEVICE;
        }
}
	
	// Resolves a media content URI to its file path, or null on failure.
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Audio.Media.DATA };
		Cursor cursor = LoaderActivity.m_Activity.managedQuery(uri, projection, null, null, null);
		// Any exception returns null: a null cursor, an absent DATA column, or an empty result
		// set.
		try {
		    int column_index  = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
		} catch(Exception e) {
		    return null;
		}
	}
}
