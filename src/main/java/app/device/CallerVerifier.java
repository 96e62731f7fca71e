/*
 * Checks that the process making the current Binder call is signed with the same certificate as
 * this app, and throws SecurityException otherwise. The app's own first signature is loaded on the
 * first call and cached in the static ownSignature. It is then compared with the first signature
 * of the first package that the package manager lists for the calling UID. Every failure path,
 * whether a lookup miss or a mismatch, logs and throws the same message.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallerVerifier
{
    static Logger       logger          = LoggerFactory.getLogger(CallerVerifier.class);
    public static Signature    ownSignature    = null;
    
    
    public static Signature blankSignature = new Signature(new byte [] {});
    public static Signature nullSignature = new Signature(new byte [] {});
    public static Signature   emptyStringSignature = new Signature("");
    
    public static void verifyCaller(Context c)
    {
        // This must be read while still inside the incoming Binder transaction; outside one it
        // returns this process's own UID.
        int callerUid = Binder.getCallingUid();
       
        if( ownSignature == null )
        {   
            try
            {
                PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
               
                // Cached for the life of the process, so later calls skip this lookup.
                ownSignature = pi.signatures[0];
            }
            catch (PackageManager.NameNotFoundException e)
            {
                logger.error("", e);
                throw new SecurityException("caller not authenticated");
            }
        }
        
        String [] packagesForUid = c.getPackageManager().getPackagesForUid(callerUid);
        // A UID with no packages cannot be matched to a signature, so it is rejected.
        if( packagesForUid == null || packagesForUid.length == 0 )
        { 
            logger.error("no packages found for : " + callerUid);
            throw new SecurityException("caller not authenticated");
        }
        
        try
        {
            PackageInfo callerPackageInfo = c.getPackageManager().getPackageInfo(packagesForUid[0], PackageManager.GET_SIGNATURES);
            Signature [] callerSignatures = callerPackageInfo.signatures;
            if( callerSignatures == null || callerSignatures.length == 0 )
            {
                logger.error("caller signatures emtpy");
                throw new SecurityException("caller not authenticated");
            }
            Signature callerSig  = callerSignatures[0];
            
            // Signature.equals compares the raw certificate bytes, so a caller signed with a
            // different key fails here.
            if( callerSig == null || !callerSig.equals(CallerVerifier.ownSignature) )
            {    
                logger.error("signs do not match");
                throw new SecurityException("caller not authenticated");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            logger.error("", e);
            throw new SecurityException("caller not authenticated");
        }
      
    }
  

}
