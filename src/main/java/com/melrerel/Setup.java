/*
 * Runs SDK startup on a background thread and hands the outcome to MelrerelManager.setReady in
 * onPostExecute. In order, it installs a new MelrerelClient, resolves layout ids, fetches the
 * server configuration when needed, registers with GCM when needed, re-registers the device and,
 * once an app id exists, starts an inbox Update. The Boolean result is the outcome of
 * reRegisterDevice, or false if an earlier step stops it.
 */
package com.melrerel;

import android.os.AsyncTask;

import com.melrerel.connection.MelrerelClient;
import com.melrerel.inbox.Update;
import com.melrerel.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

public class Setup extends AsyncTask<Void, Void, Boolean>
{
    @Override
	protected Boolean doInBackground(Void... params) 
    {
        // Stays false on every early exit, so a failed setup reports not ready.
        Boolean result = false;
        Boolean needToUpdateServerApplicationConfiguration = false;
        
        Utils.Debug("Setup DEBUG: 0/5 - start setup");

        //Init backend client
        MelrerelManager.setClient(new MelrerelClient());
        
        // Get the layout ids dynamically
        if(!MelrerelManager.getLayoutIds()) // Could not get the layouts
        {
        	Utils.Debug("Setup DEBUG:getLayoutIds is false");
        	// Without layout ids nothing else runs and the task reports false.
        	result = false;
        }
        else
        {
           // The configuration is fetched when no app id is known yet or when it is due for a
           // refresh.
           if(MelrerelManager.getAppId() == 0 || MelrerelManager.timeToUpdateConfiguration())
           {
               //Get config from server
               Utils.Debug("Setup DEBUG: 1/5 - get server application configuration");
               try
               {
                   MelrerelManager.getServerApplicationConfiguration();
                   needToUpdateServerApplicationConfiguration = true;
               }
               catch (MelrerelClientException e)
               {
            	   Utils.Debug("Failed to get app configuration from server.");
                   Utils.DebugException(e);
                   // Returns false before GCM registration and device registration, so the SDK is
                   // marked not ready.
                   return result;
               }
           }
    
           // Checks GCM registration when there is still no app id or the configuration has just
           // been fetched.
           if(MelrerelManager.getAppId() == 0 || needToUpdateServerApplicationConfiguration)
           {
               // check manifest properties for GCM registration and register if needed
               GCMRegistrar.checkDevice(MelrerelManager.getContext());
               GCMRegistrar.checkManifest(MelrerelManager.getContext());
               final String regId = GCMRegistrar.getRegistrationId(MelrerelManager.getContext());
    
               // An empty registration id means the device is not registered yet; it registers
               // only when a non-empty sender id is configured.
               if (regId.equals("") && MelrerelManager.getSenderId() != null && !MelrerelManager.getSenderId().equals("")) 
               {
                   Utils.Debug("Setup DEBUG: 2/5 - register in GCM using " + MelrerelManager.getSenderId());
                   GCMRegistrar.register(MelrerelManager.getContext(), MelrerelManager.getSenderId());
               } else 
               {
                   Utils.Debug("Setup DEBUG: device already registered in GCM");
               }
           }
    
           try
           {
               // This decides the task's result; a client failure gives false.
               result = MelrerelManager.reRegisterDevice();
           } catch (MelrerelClientException e)
           {
               Utils.DebugException(e);
               result = false;
           }
    
           // now that we have the appID we can call the update
           if (MelrerelManager.getAppId() != 0) 
           {
 
               // The key defaults to true, so a first run asks for persistent messages; this task
               // never writes the key.
               if(MelrerelManager.getSharedPreferences().getBoolean("FirstTimeExecution", true)) // First time execution => Load persistent message from server.
               {
                   // Update with persistent parameter
                   new Update().execute("Persistent");
               } else // Not first application start, no need for persistent
               {
                   // Update with regular
                   new Update().execute("Regular");
               }
    
           }
           
        }

        return result;
    }

    @Override
	protected void onPostExecute(Boolean result)
	{
        // Runs on the main thread after doInBackground, so readiness is published there whether
        // setup succeeded or failed.
        MelrerelManager.setReady(result);
	}
}
