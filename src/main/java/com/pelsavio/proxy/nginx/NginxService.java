/*
 * Wraps an Nginx instance and an NginxConfigureTask that prepares the server's working folder and
 * config files. The two-argument constructor picks the folder, builds the task and starts file
 * creation; later calls start or reload the server, stop it, or read values back from the task.
 * startNginx and reloadNginx both go through updateNginxState, which registers the listener and
 * runs the product check before acting. The no-argument constructor leaves every field null.
 */
package com.pelsavio.proxy.nginx;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.pelsavio.vpn.utils.Log;

import java.io.File;

public class NginxService {
    private final static String TAG ="NginxService";
    private Nginx mNginx;
    private NginxConfigureTask mNginxConfigureTask;
    private Context mContext;
    // if the nginx conf files are located in res file,set true
    private boolean  isNginxConfLocateInPackage = false; 
    public NginxService()
    {
        
    }

    /**
     * A null resInternalPath always leads to the external-storage folder, even on SDK 29 and
     * later, because the first branch requires a non-null path.
     */
    public NginxService(String resInternalPath, Context context) {
        mContext=context;
        mNginx = Nginx.create();
        mNginx.getPrefix();
        File workingDir;
        
       // isNginxConfLocateInPackage is always false, so the folder is <external storage>/yamato/nginx
       // below SDK 29 and in the app's own storage from SDK 29 on.
       if(resInternalPath!=null &&(isNginxConfLocateInPackage || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
       {
		workingDir = new File(resInternalPath + File.separator + "nginx");
		
       }
       else
       {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(Environment.getExternalStorageDirectory());
		stringBuilder.append(File.separator);
		stringBuilder.append("yamato");
		stringBuilder.append(File.separator);
		stringBuilder.append("nginx");
		workingDir = new File(stringBuilder.toString());
       }
		
    
		Log.d(TAG, "Nginx location : " + workingDir.getAbsolutePath());
        mNginxConfigureTask=new NginxConfigureTask(workingDir);
        
        
        // File creation starts at the end of construction, after the task has its folder, so a
        // newly built service has already begun preparing its files.
        createNgxFiles();

        
    }
    private void createNgxFiles() { 
        Log.e(TAG, "createNgxFiles ......");
        mNginxConfigureTask.startCreateFolder();
        mNginxConfigureTask.execute(new String[]{});
    }
    
    public void reloadNginx(NginxEventListener nginxEventListener)
    {
        updateNginxState(nginxEventListener,true);
    }
    
    public void startNginx(NginxEventListener nginxEventListener)
    {
        updateNginxState(nginxEventListener,false);
    }
    
    /**
     * The listener is registered and the product check runs in both modes. With isReload true, the
     * server is reloaded only if it is still running, and otherwise only a log line results. With
     * false, it is started using the config location and prefix taken from the task.
     */
    public void updateNginxState(NginxEventListener mNginxEventListener, boolean isReload) {    
        if(mNginx!=null)
        {
        mNginx.registerListener(mNginxEventListener);
        mNginxConfigureTask.checkEnableProduct(mContext);
        
        if(isReload)
        {
            Log.d(TAG, "reload Nginx ...");
            if(isNginxAlive())
            {
        mNginx.reload();
            }
            else
            {
                Log.d(TAG, "Nginx is not alive");
            }
        }else{

        Log.d(TAG, "start Nginx ...");
        mNginx.start(mNginxConfigureTask.getNginxConfLocation(), mNginxConfigureTask.getNginxPrefix());
        }
        
        }
        else
        {
            Log.d(TAG, "nginx is not ready ...");
        }
        
    }
    
    public void stopNginx()
    {
        if(mNginx!=null)
        {
        mNginx.stop(1);
        }
    }
    
    /**
     * Unlike stopNginx and updateNginxState, there is no null check here, so on an instance from
     * the no-argument constructor this throws NullPointerException.
     */
    public boolean isNginxAlive()
    {
        return !mNginx.isTerminated();
    }
    
    /**
     * Like getProxyPorts and generateNginxConfig, this only forwards to the configure task and
     * needs the two-argument constructor.
     */
    public String getRootCA()
    {
        return mNginxConfigureTask.getCACert();
    }
    
    public boolean generateNginxConfig(boolean isNginxConfFromPackage)
    {
        return mNginxConfigureTask.generateNginxConfig(isNginxConfFromPackage);
    }
    
    
    
    public String getProxyPorts()
    {
        return mNginxConfigureTask.getProxyPorts();
    }
    
 
}
