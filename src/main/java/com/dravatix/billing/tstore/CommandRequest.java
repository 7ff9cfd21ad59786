/*
 * Immutable request shapes for the TStore command API: a method name paired with a Parameter that
 * holds the app id, an optional action and a list of product ids.
 */
package com.dravatix.billing.tstore;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {
 
	public final String method;
    public final Parameter param;
 
    private CommandRequest(String method, Parameter param) {
    	this.method = method;
        this.param = param;
    }
 
    public static CommandRequest makeRequest(String method, Parameter param) {
        return new CommandRequest(method, param);
    }
 
    public static class Parameter {
        public final String appid;
        public final String action;
        /**
         * Never null; a null pids array leaves it empty.
         */
        public final List<String> product_id = new ArrayList<String>();
 
        private Parameter(String appid, String action, String... pids) {
	        this.appid = appid;
	        this.action = action;
	        if (pids != null) {
	        	for (String pid : pids) {
	        		this.product_id.add(pid);
	        	}
	        }
        }

        private Parameter(String appid, String... pids) {
	        this.appid = appid;
	        this.action = null;
	        if (pids != null) {
	        	for (String pid : pids) {
	        		this.product_id.add(pid);
	        	}
	        }
        }
 
        public static Parameter makeParam(String appid, String... pids) {
            return new Parameter(appid ,pids);
        }
        /**
         * Takes a plain array, so a three-argument call with an array selects this action-carrying
         * form, while makeParam(appid, "x") resolves to the varargs form and treats "x" as a
         * product id.
         */
        public static Parameter makeParam(String appid, String action, String[] pids) {
        	return new Parameter(appid, action, pids);
        }
    }
}
