/*
 * A bound service through which client apps register, unregister or send commands over a
 * Messenger, with each request arriving as a Message on IncomingHandler. Registration reads an
 * encrypted originator package name, a client API version and a logic flag from the message data,
 * sets the compatibility mode on Category, and checks the originator against the packages of the
 * sending UID. On success it grants provider permissions to that package and gives
 * ProviderSecureWeb this service as its context. Each registration and command gets a reply whose
 * arg1 carries a result code; unregistering revokes permissions without a reply.
 */
package com.obdator.security.browser;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;

/**
 * AuthenticationService processes requests from client apps
 * and grants provider permissions if appropriate.
 */
public class AuthenticationService extends Service
{
    // Result codes returned to the client
    private static final int RESULT_CODE_SUCCESS = 0;
    /**
     * Sent when the originator is missing or is not a package of the sending UID.
     */
    private static final int RESULT_CODE_AUTHENTICATION_FAILED = 1;
    /**
     * Sent when the client reports a version above 3.
     */
    private static final int RESULT_CODE_VERSION_MISMATCH = 2;
    
    /**
     * Sent for every client command, whether or not the command was present or recognized.
     */
    private static final int RESULT_COMMAND_SUCCESS = 100;
    
    // Messages received from the client
    static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Unregistering revokes provider permissions and sends no reply.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;
    
    // Message sent back to the client
    private static final int MSG_COMMAND_RESULTS = 3;
    
    // Generic command message from the client
    private static final int MSG_CLIENT_COMMAND = 4;
    
    /**
     * onBind hands out this messenger's binder. The Handler is built with the no-argument
     * constructor, so messages run on the thread that constructs the service.
     */
    final Messenger m_messenger = new Messenger(new IncomingHandler());
    
    /**
     * IncomingHandler receives messages from the client
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only the register branch replaces this default.
            int result = RESULT_CODE_SUCCESS;
            
            switch(msg.what)
            {
                case MSG_REGISTER_CLIENT:
                    Bundle extras = msg.getData();
                    // A missing version stays -1, which passes the check for versions above 3, so
                    // leaving it out does not fail authentication on its own.
                    int version = -1;
                    String originator = null;

                    // A missing originator stays null, which makes authenticate return
                    // RESULT_CODE_AUTHENTICATION_FAILED.
                    if(extras.containsKey("originator"))
                    {
                        String encodedOriginator = extras.getString("originator");
                        // The originator arrives as Base64 ciphertext and is decrypted to a
                        // package name before it is compared.
                        originator = new Crypto("secureweb").decryptFromBase64(encodedOriginator);
                    }
                    
                    if(extras.containsKey("version"))
                    {
                        version = extras.getInt("version");
                    }
                    
                    // Compatibility mode is on unless the client asks for the corrected logic
                    boolean useCorrectedLogic = false;
                    if(extras.containsKey("useCorrectedLogic"))
                    {
                        useCorrectedLogic = extras.getBoolean("useCorrectedLogic");
                    }
                    // This runs before authentication, so the mode changes even when registration
                    // then fails. A client sending useCorrectedLogic=true turns the mode off,
                    // while leaving the flag out turns it on.
                    Category.setSotiCompatibilityMode(AuthenticationService.this, !useCorrectedLogic);
                    
                    // msg.sendingUid identifies the calling app independently of anything the
                    // client put in the bundle.
                    result = authenticate(originator, version, msg.sendingUid);
                    if(RESULT_CODE_SUCCESS == result)
                    {
                        // Permissions are granted to the decrypted originator, which authenticate
                        // has just matched to the caller's UID.
                        ProviderPermissions.grantPermissions(AuthenticationService.this, originator);
                        ProviderSecureWeb.setContext(AuthenticationService.this);
                    }
                    
                    // Return our status
                    returnResult(msg.replyTo, result);
                    break;
                    
                case MSG_UNREGISTER_CLIENT:
                    // Permissions are revoked here without any check on who sent the message.
                    ProviderPermissions.revokePermissions(AuthenticationService.this);
                    break;
                    
                case MSG_CLIENT_COMMAND:
                    Bundle data = msg.getData();
                    if (data.containsKey("command"))
                    {
                        String command = data.getString("command");
                        processClientCommand(command);
                    }
                    // The reply is sent even when no "command" key was present.
                    returnResult(msg.replyTo, RESULT_COMMAND_SUCCESS);
                    break;
                    
                default:
                    // Unknown message codes go to the base Handler and get no reply.
                    super.handleMessage(msg);
            }
        }
        
        /**
         * The result travels in arg1 of a MSG_COMMAND_RESULTS message. A RemoteException, such as
         * one raised when the client process has died, is swallowed, so the reply is simply lost.
         */
        private void returnResult(Messenger replyTo, int result)
        {
            try
            {
                Message msg = Message.obtain(null, MSG_COMMAND_RESULTS);
                msg.arg1 = result;
                replyTo.send(msg);
            }
            catch(RemoteException e)
            {
            }
        }
        
        private int authenticate(String originator, int version, int sendingUid)
        {
            int result = RESULT_CODE_SUCCESS;
            // Several packages can share one UID, so the originator only needs to match one of
            // them. The array is null when the UID is unknown.
            String[] callerPackages = getPackageManager().getPackagesForUid(sendingUid);

            // Highest supported client API version is 3
            if(version > 3)
            {
                // For example, version 4 gives result 2, while versions 3 and -1 continue to the
                // originator check.
                result = RESULT_CODE_VERSION_MISMATCH;
            }
            // The originator must be a package of the app that sent the message
            else if(originator == null || callerPackages == null || !Arrays.asList(callerPackages).contains(originator))
            {
                // For example, if the UID maps to {"a.b"} and the originator is "c.d", the result
                // is 1.
                result = RESULT_CODE_AUTHENTICATION_FAILED;
            }
            
            return result;
        }
    };
    
    private void processClientCommand(String command)
    {
        // Only "wipe_history" has an effect. Any other command is ignored, and the caller still
        // receives RESULT_COMMAND_SUCCESS.
        if(command.equals("wipe_history"))
        {
            SiteManager.clearHistory(this);
        }
    }
    
    @Override
    public void onCreate()
    {
    }
    
    @Override
    public void onDestroy()
    {
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return m_messenger.getBinder();
    }
}
