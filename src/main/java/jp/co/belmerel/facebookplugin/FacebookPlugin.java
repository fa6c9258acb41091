/*
 * Static bridge that Unity calls to drive Facebook login through the SDK's active Session. init
 * reopens a cached session silently, and logout closes and clears it. login either records that
 * the session already has the needed permissions or starts FacebookPluginActivity with the
 * "bWrite" flag. nLoginWork is shared progress state read by getLoginWork: 0 after init or logout,
 * 1 once the login activity has been started, and 2 when no activity was needed.
 */
package jp.co.belmerel.facebookplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.Session;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class FacebookPlugin
{
    /**
     * Gates Log only and stays off until setEnableLogging(true) is called.
     */
    private static boolean bEnableLogging = false;
    public static int nLoginWork = 0;
    
    public static void init( String appId )
    {
    	nLoginWork = 0;
        // キャッシュ済みのセッションがあれば開きます（ログインUIは表示しない）
        Session.openActiveSession( UnityPlayer.currentActivity , false , null );
    }
    
    public static void login( boolean bWrite )
    {
        //現在のセッションがOpenされているかどうかを確認します
        Session session = Session.getActiveSession();
        
        //すでにセッションがOpenされている
        if ((session != null) && session.isOpened() && ContainsPermission(session,bWrite)) {
        	nLoginWork = 2;
        } else {
        	nLoginWork = 1;
        	final Activity activity = UnityPlayer.currentActivity;
        	Intent intent = new Intent( activity , FacebookPluginActivity.class);
        	intent.putExtra( "bWrite" , bWrite );
        	activity.startActivity( intent );
        }
    }

    /**
     * Returns true only when the session's granted list contains every entry of the write or read
     * list from FacebookPluginActivity. A null session or a null granted list gives false, and an
     * empty required list gives true. Example: with required [a, b] and granted [a], bRet is true
     * after a, false after b, and the loop stops.
     */
    public static boolean ContainsPermission(Session session , boolean bWrite )
    {
    	boolean bRet = false;
    	if( session != null )
    	{
	    	List<String> nowPermission = session.getPermissions();
	    	if( nowPermission != null )
	    	{
	    		List<String> permission = ( bWrite ? FacebookPluginActivity.kWRITE_PERMISSION : FacebookPluginActivity.kREAD_PERMISSION );
	    		bRet = true;
	    		for( int i = 0 ; i < permission.size() ; ++i )
	    		{
	    			bRet &= nowPermission.contains( permission.get( i ) );
	    			if( !bRet )
	    			{
	    				break;
	    			}
	    		}
	    	}
    	}
    	return bRet;
    }
    
    public static void logout()
    {
    	nLoginWork = 0;
        //セッションの取得 及び トークン情報のクリア
        Session session = Session.getActiveSession();
        if ( session != null ) {
            session.closeAndClearTokenInformation();
        }
        // アクティブセッションをクリア
        Session.setActiveSession( null );
    }
    public static String getAccessToken()
    {
    	//現在のセッションを取得
        Session session = Session.getActiveSession();
        
        //セッションが存在する場合、アクセストークンを取得
        String retStr = "";
        // Without a session the result is the empty string.
        if( session != null )
        {
        	retStr = session.getAccessToken();
        }
        return retStr;
    }
    public static int getLoginWork()
    {
    	return nLoginWork;
    }
    /**
     * Reports only whether the active session is open; unlike login it does not check permissions.
     */
    public static boolean isLogin()
    {
        Session session = Session.getActiveSession();
    	boolean bLogined = false;
	    
        if( session != null )
        {
        	bLogined = session.isOpened();
        }
        return bLogined;
    }
	///////////////////////////////////////////////////////////////////////////
	// ログ関連
	///////////////////////////////////////////////////////////////////////////
	public static void Log( final String text )
	{
		if( bEnableLogging )
		{
			Log.d( "FacebookPlugin", text );
		}
	}
	public static void setEnableLogging( boolean isLogging ){ bEnableLogging = isLogging; }
	public static boolean getEnableLogging(){ return bEnableLogging; }

}
