/*
 * Hands out the platform storage helper: one lazily created factory returns an Android-backed
 * helper when given an Android Context, and otherwise the helper last passed to setValue, which is
 * null until set.
 */
package oracle.wsc.android.platform;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlatformFactory  {
    private static final Logger log = LoggerFactory.getLogger(PlatformFactory.class);
    
    private static PlatformFactory instance;
    
    private PlatformUtils platformUtils;

    private PlatformFactory() {
    } 

    public static PlatformFactory getInstance() {
        if (instance == null) {
            instance = new PlatformFactory();
        }
        return instance;
    }
    
    public PlatformUtils getPlatformUtils(Object context) { 
        if (context instanceof Context) {
            // Each call with a Context builds a new helper and ignores the stored one.
            return new AndroidUtils(context, null);
        } else {
            return platformUtils;
        }
    }
    
    public void setValue(PlatformUtils handle) { 
        this.platformUtils = handle;
    }

}
