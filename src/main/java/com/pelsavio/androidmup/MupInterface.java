package com.pelsavio.androidmup;

import java.util.HashMap;

/*
 * All possible APIs which subscriber needs to implement
 */
public interface MupInterface {
    /**
     * Customer get the command from MUP here, and customer needs to handle all of those commands.
     */
    void handleCommand(String cmd);

    /**
     * Subscriber syncs account info from MUP
     */
    boolean syncAccountInfo(HashMap<String, String> map);
    
    /**
     * Subscriber sync the hashed password. Cache it if user leave MUP session. Set null
     * if user sign out
     */
    void syncHashedPassowrd(String account, String hashedPwd);

    /**
     * Subscriber sync authentication key form MUP
     */
    void syncAuthkey(String account, String authKey);

}
