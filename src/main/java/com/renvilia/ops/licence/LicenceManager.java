/*
 * Leases key instances of a licence to clients and releases them, using a master time to decide
 * which instances are still valid and which are free. acquireLicence looks up the licence through
 * the abstract getLicenceBeanByLicenceKey and refuses a missing or expired one. It then reuses the
 * instance whose renewal token matches the client's token, or else takes the first valid instance
 * whose lease has lapsed. It stamps that instance with a new token and lease expiry and passes it
 * to the abstract persistLeasedKey. releaseLicence finds the client's instance the same way and
 * ends its lease; both entry points are synchronized on the manager.
 */
package com.renvilia.ops.licence;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.LangUtil;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.mail.Email;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.ops.bean.KeyInstanceBean;
import com.renvilia.ops.bean.LicenceBean;

import java.util.List;

/**
 * Subclasses supply storage through the two abstract methods and may override the protected hooks
 * for time, token generation, version text, lock expiry and notification.
 */
public abstract class LicenceManager 
{
  private static final Logger LOGGER = Logger.get();
  /**
   * Default factor applied to a refresh period to get a lease length; ProxyLicenceManager uses it
   * as the fallback for key.lease.length.multiple.
   */
  public static final int LEASE_LENGTH_MULTIPLE = 12;
  /**
   * Name of the configuration property that ProxyLicenceManager reads to decide whether
   * self-signed certificates are accepted on its connections.
   */
  public static final String ALLOW_SELF_SIGNED = "allowSelfSignedCert";
  
  protected LicenceManager()
  {
  }
  
  public synchronized void releaseLicence(String key, String currentToken, String ip) throws Exception
  {
    LicenceBean licence = getLicenceBeanByLicenceKey(key);
    if(licence != null) 
    { 
      DateTime time = getMasterTime();
      List<KeyInstanceBean> keys = licence.getKeyInstanceBeanChildrenByLicenceId();
      KeyInstanceBean keyInstance = matchKeyInstance(keys, currentToken, time);
      if(keyInstance == null)
      {
        LOGGER.info("No available key instance to release for licence id " + licence.getPrimaryKeyId() + ", ip " + ip + ".");
      }
      else
      {
        // Release keeps the token but sets the lease expiry to the master time; isLockExpired
        // treats an equal time as expired, so selectAvailable can hand this instance to another
        // client at once.
        keyInstance.setLeaseExpiryTime(time);
        LOGGER.info("Releasing key instance id " + keyInstance.getPrimaryKeyId() + " on licence id " + licence.getPrimaryKeyId() + " from ip " + ip + ".");
        // The back-reference lets persistLeasedKey reach the licence; the proxy subclass reads the
        // licence key from it.
        keyInstance.setLicence(licence);
        persistLeasedKey(keyInstance);
      }
    }
    else
    {
      LOGGER.info("No active licence found for ip " + ip);
    }
  }
  
  /**
   * Returns a token bound to one key instance, leased for leaseMinutes from the master time and
   * capped at the licence expiry; throws LicenceException when the key is unknown or expired, or
   * when no instance is free.
   */
  public synchronized Token acquireLicence(String key, String currentToken, String ip, int leaseMinutes, String version, String designator) throws LicenceException, Database.DBException
  {
    LicenceBean licence = getLicenceBeanByLicenceKey(key);
    LOGGER.debug("Request to acquireLicence with leaseMinutes[" + leaseMinutes + "], version[" + version + "], designator[" + designator + "].");
    DateTime time = getMasterTime();
    
    if(licence == null) 
    { 
      LOGGER.info("No licence found for ip " + ip + " and master server time " + time);
      throw new LicenceException("Invalid key.");
    }
    
    // A null expiry date means the licence never expires; an expiry equal to the master time still
    // passes, because only a strictly earlier date fails.
    if(licence.getExpiryDate() != null && licence.getExpiryDate().compareTo(time) < 0)
    {
      LOGGER.info("No active licence found for ip " + ip + " and master server time " + time);
      notify("Licence expired", "IP " + ip + " was refused expired licence key " + key + " with expiry " + licence.getExpiryDate());
      throw new LicenceException("Licence key has expired. Contact Acme Software to renew or purchase a new licence key.");
    }

    List<KeyInstanceBean> keys = licence.getKeyInstanceBeanChildrenByLicenceId();
    // A renewing client gets its own instance back first, so a renewal never takes a second slot
    // even while its current lease is still running.
    KeyInstanceBean keyInstance = matchKeyInstance(keys, currentToken, time);
    if(keyInstance == null)
    {
      keyInstance = selectAvailable(keys, time);
    }
    
    if(keyInstance == null)
    {
      LOGGER.info("No available key instance for licence id " + licence.getPrimaryKeyId() + ", ip " + ip + " for master server time " + time);
      if(LOGGER.isDebugEnabled()) LOGGER.debug("Key instances found are " + keys);
      throw new LicenceException("Licence is valid but no keys are available for lease. Are you running too many nodes?");
    }
    
    // A new token is issued on every acquire, including renewals, so the client has to send this
    // latest token next time; FLOAT licences pass true to the generator.
    String token = generateToken(licence.getLicenceType() == LicenceBean.LicenceType.FLOAT);
    keyInstance.setRenewalToken(token);
    // Millis are cleared before the lease arithmetic, so the renewal time and the lease expiry are
    // whole seconds.
    keyInstance.setRenewalTime(time.clearMillis());
    keyInstance.setRenewalAppVersion(version);
    keyInstance.setRenewalDesignator(designator);
    // For example, a renewal at 10:00:00 with leaseMinutes 720 gives a lease expiry of 22:00:00
    // the same day.
    keyInstance.setLeaseExpiryTime(keyInstance.getRenewalTime().addMinutes(leaseMinutes));
    
    // With the example above, a licence that expires at 18:00 cuts that 22:00 lease back to 18:00.
    if(licence.getExpiryDate() != null && keyInstance.getLeaseExpiryTime().compareTo(licence.getExpiryDate()) > 0)
    {
      keyInstance.setLeaseExpiryTime(licence.getExpiryDate().clearMillis());
    }
    
    keyInstance.setRenewalIp(ip);
    
    String versionString = getVersionStringForToken(version);
    Token retVal = new Token(token, keyInstance.getLeaseExpiryTime(), versionString);
    
    LOGGER.info("Leasing key instance id " + keyInstance.getPrimaryKeyId() + " on licence id " + licence.getPrimaryKeyId() + " to ip " + ip + " for master server time " + time);
    keyInstance.setLicence(licence);
    persistLeasedKey(keyInstance);
    return retVal;
  }
  
  protected String getVersionStringForToken(String version)
  {
    // A client whose version string sorts after 2.3.1 under String.compareTo is told 4.1.0 as the
    // latest version; any other version, and a null version, gets null.
    return (version != null && version.compareTo("2.3.1") > 0 ? "4.1.0" : null);
  }
  
  protected void notify(String subject, String message)
  {
    // A fixed support address is used when licence.ops.email is not configured.
    String email = Configurator.getConfigurator().getProperty("licence.ops.email");
    if(email == null) email = "support@licensing.example";
    try
    {
      Email mail = Email.getEmail("licence-notification@licensing.example", subject);
      mail.addRecipient(email, Email.RecipientType.TO_RECIPIENT_TYPE);
      mail.setBodyText(message, Email.BodyType.PLAIN_TEXT_TYPE);
      mail.send();
    }
    catch(Exception e)
    {
      // Mail failures are only logged, so a notification problem never changes the outcome of the
      // licence request that triggered it.
      LOGGER.error("Could not notify of licence issue", e);
    }
  }
  
  /**
   * Uses the local clock by default; the proxy subclass shifts it by its measured offset from the
   * master server.
   */
  protected DateTime getMasterTime()
  {
    return new DateTime();
  }
  
  protected abstract void persistLeasedKey(KeyInstanceBean keyInstance) throws Database.DBException;
  
  protected abstract LicenceBean getLicenceBeanByLicenceKey(String key) throws Database.DBException;
  
  /**
   * Delegates to TokenUtil; acquireLicence passes true for FLOAT licences.
   */
  protected String generateToken(boolean paid)
  {
    return TokenUtil.generateToken(paid);
  }
  
  /**
   * Returns the first instance in list order that is still valid and whose lease has lapsed or was
   * never set, or null when there is none.
   */
  private KeyInstanceBean selectAvailable(List<KeyInstanceBean> keys, DateTime now)
  {
    for(KeyInstanceBean k : keys)
    {
      if(isValidKey(k, now) && isLockExpired(k.getLeaseExpiryTime(), now))
      {
        LOGGER.info("Found available key instance id " + k.getPrimaryKeyId() + " with renewal time " + k.getRenewalTime());
        return k;
      }
    }
    return null;
  }

  /**
   * A null expiry counts as expired, so an instance that was never leased is free; an expiry equal
   * to now is expired as well.
   */
  protected boolean isLockExpired(DateTime expiryTime, DateTime now)
  {
    return (expiryTime == null || expiryTime.compareTo(now) <= 0);
  }
  
  /**
   * Returns the first instance in list order that is still valid and whose renewal token equals
   * currentToken under LangUtil.objsEquals, or null.
   */
  private KeyInstanceBean matchKeyInstance(List<KeyInstanceBean> keys, String currentToken, DateTime now)
  {
    for(KeyInstanceBean k : keys)
    {
      if(isValidKey(k, now))
      {
        if(LangUtil.objsEquals(k.getRenewalToken(), currentToken))
        {
          LOGGER.info("Found client's key instance id " + k.getPrimaryKeyId() + " matching token.");
          return k;
        }
      }
    }
    return null;
  }
  
  /**
   * An instance with no expiry time never expires, and one expiring exactly at now still counts as
   * valid.
   */
  private boolean isValidKey(KeyInstanceBean k, DateTime now)
  {
    return (k.getExpiryTime() == null || k.getExpiryTime().compareTo(now) >= 0);
  }
}
