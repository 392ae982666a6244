/*
 * Helpers for code paths that are not written yet: a short toast for the user, and a set of
 * overloads that always throw UnsupportedOperationException.
 */
package pl.velvilin.hellozdrowie.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Debug {

    public static final boolean IS_DEBUG_STATE = true;

    public static void notYetImplemented(Context ctx){
        Toast toast = Toast.makeText(ctx,"Jeszcze nie zaimplementowane",Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void throwNotYetImplementedException(){
        throwNotYetImplementedException(null,null);
    }

    public static void throwNotYetImplementedException(String tag){
        throwNotYetImplementedException(tag,null);
    }

    /**
     * With no tag, nothing is logged and methodName is ignored. With a tag, the message is logged
     * under that tag and the tag is appended to the exception text. A method name also extends
     * both the logged message and the exception message.
     */
    public static void throwNotYetImplementedException(String tag, String methodName){
        UnsupportedOperationException e;
        String message = "Not implemented yet! Stay tuned folks.";
        if(tag==null){
            e = new UnsupportedOperationException(message);
        }
        else if(methodName==null){
            Log.e(tag, message);
            e = new UnsupportedOperationException(message + " => for tag " + tag);
        }
        else{
            message = message + " Method " + methodName  + " is waiting for implementation!";
            Log.e(tag, message);
            e = new UnsupportedOperationException(message + " => for tag " + tag);
        }
        throw e;
    }

}
