/*
 * Serves licence leases from in-memory licences that the proxy itself leases from a master key
 * server over HTTP. The first lookup of a key creates a KeyContainer, fetches that licence at once
 * on the calling thread and schedules a refresh every mProxyRefreshMinutes. Every persisted lease
 * also schedules an immediate refresh. Each refresh posts a ProxyMessage to the primary URL and
 * falls back to the backup URL, swapping the two when only the backup answers. On success it
 * stores the returned licence, saves the proxy token and records how far the local clock runs
 * ahead of the master.
 */
package com.renvilia.ops.licence;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.util.NamedThreadFactory;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.bean.KeyInstanceBean;
import com.renvilia.ops.bean.LicenceBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ProxyLicenceManager extends LicenceManager 
{
  private static final Logger LOGGER = Logger.get();
  
  private String mKeyServerUrl;
  private String mBackupKeyServerUrl;
  
  /**
   * The lease asked of the master is this period times the multiple, for example 60 × 12 = 720
   * minutes, so several refreshes can fail before the proxy lease runs out.
   */
  private final int mProxyRefreshMinutes;
  private final int mLeaseMinutes;
  
  /**
   * Local clock minus master time, measured at the last successful refresh; it is volatile because
   * refresher threads write it and request threads read it.
   */
  private volatile long mMillisAhead;

  /**
   * Access in the lookup and persist paths is guarded by synchronizing on the map itself.
   */
  private Map<String, KeyContainer> mKeyData = new HashMap<String, KeyContainer>();
  private ScheduledExecutorService mExecutor;
  private boolean mAllowSelfSigned;
  /**
   * Created when the class is initialised, which is when the constructor reads the configuration
   * and starts the executor.
   */
  private static ProxyLicenceManager INSTANCE = new ProxyLicenceManager();

  public static ProxyLicenceManager getProxyInstance()
  {
    return INSTANCE;
  }

  protected ProxyLicenceManager()
  {
    mProxyRefreshMinutes = Configurator.getConfigurator().getIntProperty("proxy.key.refresh.minutes", 60);
    int leaseLengthMultiple = Configurator.getConfigurator().getIntProperty("key.lease.length.multiple", LEASE_LENGTH_MULTIPLE);
    mLeaseMinutes = (mProxyRefreshMinutes * leaseLengthMultiple);
    mKeyServerUrl = Configurator.getConfigurator().getProperty("proxy.master.server.url");
    mBackupKeyServerUrl = Configurator.getConfigurator().getProperty("proxy.master.server.url.backup");
    mAllowSelfSigned = Configurator.getConfigurator().getBooleanProperty(ALLOW_SELF_SIGNED);
    // Two refresher threads serve every key.
    mExecutor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("proxy-licence-refresher"));
  }
  
  @Override
  protected DateTime getMasterTime()
  {
    // For example, if the local clock was measured 5000 ms ahead, master time is now minus 5000
    // ms.
    return new DateTime().addMillis(-mMillisAhead);
  }
  
  @Override
  protected void persistLeasedKey(final KeyInstanceBean keyInstance) throws Database.DBException
  {
    // Leases are not stored on the proxy; instead the master is asked right away, on a refresher
    // thread, to renew this licence's proxy lease.
    KeyContainer keyContainer = null;
    synchronized(mKeyData)
    {
      // The container exists because getLicenceBeanByLicenceKey created it earlier in the same
      // acquire or release call.
      keyContainer = mKeyData.get(keyInstance.getLicence().getLicenceKey());
    }
    mExecutor.schedule(new Refresher(keyContainer), 0, TimeUnit.SECONDS);
  }

  @Override
  protected LicenceBean getLicenceBeanByLicenceKey(String key) throws Database.DBException
  {
    KeyContainer keyContainer = null;
    synchronized(mKeyData)
    {
      // Creation and the start of refreshing both happen under the map lock, so each key gets one
      // container and one recurring refresh.
      keyContainer = mKeyData.get(key);
      if(keyContainer == null) 
      {
        keyContainer = new KeyContainer(key); 
        mKeyData.put(key, keyContainer);
        // The first fetch runs here on the request thread while the map lock is held, so the first
        // request for a key waits for the master server's answer.
        startRecurringRefresh(keyContainer);
      }
    }
    DateTime now = getMasterTime();
    
    LicenceBean licence = keyContainer.getLicence();
    // A licence whose proxy lease has lapsed is treated as missing, so acquire answers "Invalid
    // key" once the master has not been reached for a full lease length.
    boolean invalidLicence = (licence == null || isLockExpired(licence.getProxyLeaseExpiryTime(), now) || 
        (licence.getExpiryDate() != null && licence.getExpiryDate().compareTo(now) < 0));
    
    return (invalidLicence ? null : licence);
  }
  
  /**
   * Synchronized on the manager, so refreshes from both executor threads run one at a time and the
   * URL swap is never seen half done; it shares this lock with the inherited acquire and release.
   */
  private synchronized void refreshLicence(KeyContainer keyContainer) throws Exception
  {
    String primaryUrl = mKeyServerUrl;
    int response = checkServer(primaryUrl, false, keyContainer);
    // A 403 from the primary ends the refresh without trying the backup; any other failure,
    // including -1 from a connection error, falls through to the backup.
    if(response == HttpURLConnection.HTTP_FORBIDDEN)
    {
      throw new KeyException("Proxy licence update request explicitly refused.");
    }
    else if(response != HttpURLConnection.HTTP_OK)
    {
      if(StringUtil.isEmpty(mBackupKeyServerUrl))
      {
        throw new KeyException("Proxy lease failed for primary key server with response code " + response);
      }
      else
      {
        LOGGER.info("Attempting backup server for proxy leasing since primary server lease failed with response code " + response);
        int backupResponse = checkServer(mBackupKeyServerUrl, false, keyContainer);
        if(backupResponse != HttpURLConnection.HTTP_OK)
        {
          if(backupResponse == HttpURLConnection.HTTP_FORBIDDEN)
          {
            throw new KeyException("Proxy lease update request from backup key server explicitly refused.");
          }
          else
          {
            throw new KeyException("Proxy lease failed for backup key server with response code " + backupResponse);
          }
        }
        else
        {
          LOGGER.info("Successfully leased proxy licence from backup server; swapping backup url with primary.");
          // The swap makes later refreshes try first the server that last answered.
          mKeyServerUrl = mBackupKeyServerUrl;
          mBackupKeyServerUrl = primaryUrl;
        }
      }
    }
  }
  
  /**
   * Returns the HTTP status, or -1 when the exchange threw, following at most one redirect.
   */
  private int checkServer(String serverUrl, boolean redirectFollowed, KeyContainer keyContainer) throws Exception
  {
    int responseCode = -1; 
    LicenceBean licence = keyContainer.getLicence();
    // Before the first successful fetch, a blank licence carrying the proxy token stored by
    // TokenUtil is sent instead.
    if(licence == null)
    {
      licence = new LicenceBean();
      licence.setProxyRenewalToken(TokenUtil.readToken(TokenUtil.Type.PROXY));
    }
    licence.setLicenceKey(keyContainer.getKey());

    HttpURLConnection connection = null;
    OutputStream out = null;
    InputStream in = null;
    String redirect = null;
    try
    {
      URL url = new URL(serverUrl);
      connection = connect(url);
      // Applies the allowSelfSignedCert setting to this connection before anything is sent.
      TrustModifier.getInstance().modify(connection, mAllowSelfSigned);
      
      connection.setDoOutput(true);
      out = connection.getOutputStream();
      new ProxyMessage(licence, mLeaseMinutes).write(out);
      out.close();
      responseCode = connection.getResponseCode();
      if(responseCode == HttpURLConnection.HTTP_OK)
      {
        in = connection.getInputStream();
        LicenceBean responseBean = ProxyMessage.read(in).getLicence();
        // The time is taken after the response is read, so the offset below also includes network
        // delay.
        DateTime doneRespose = new DateTime();

        if(responseBean != null)
        {
          // The new proxy token is saved so that a later send starting from a blank licence uses
          // it.
          TokenUtil.writeToken(TokenUtil.Type.PROXY, responseBean.getProxyRenewalToken());
          // For example, a receive time of 12:00:05.000 and a master renewal time of 12:00:00.000
          // give mMillisAhead 5000.
          mMillisAhead = doneRespose.getMillis() - responseBean.getProxyRenewalTime().getMillis();
          keyContainer.setLicence(responseBean);
        }
      } 
      else if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
      {
        redirect = connection.getHeaderField("Location");
      }
    }
    catch(Exception e)
    {
      LOGGER.error("Error contacting licence server " + serverUrl + " for proxy lease", e);
      // Exceptions are reduced to -1 so that refreshLicence treats them like a failed status and
      // may try the backup.
      responseCode = -1;
    }
    finally
    {
      IOUtil.closeQuietly(out);
      IOUtil.closeQuietly(in);
      if(connection != null) connection.disconnect();
    }
    // redirectFollowed limits this to one hop; a second redirect returns its 301 or 302 code to
    // the caller.
    if(redirect != null && !redirectFollowed) 
    {
      LOGGER.info("Following licence servlet redirect to " + redirect);
      return checkServer(redirect, true, keyContainer); 
    }
    else 
    {
      return responseCode;
    }
  }
  
  /**
   * Overridable so that a subclass can supply the connection.
   */
  protected HttpURLConnection connect(URL url) throws IOException 
  {
    return (HttpURLConnection) url.openConnection(); 
  }
  
  private void startRecurringRefresh(KeyContainer keyContainer)
  {
    Runnable command = new Refresher(keyContainer);
    // Runs once synchronously before scheduling, so a freshly fetched licence is in place when the
    // first lookup continues; the periodic runs start one full period later.
    command.run();
    scheduleUpdate(command);
  }
  
  protected void scheduleUpdate(Runnable command)
  {
    mExecutor.scheduleAtFixedRate(command, mProxyRefreshMinutes, mProxyRefreshMinutes, TimeUnit.MINUTES);
  }
  
  public void shutdown()
  {
    // After this, the executor rejects any further refresh that persistLeasedKey tries to
    // schedule.
    mExecutor.shutdownNow();
  }
  
  /**
   * Every failure is logged and swallowed; with scheduleAtFixedRate, an exception escaping run
   * would cancel all later runs.
   */
  private final class Refresher implements Runnable
  {
    private KeyContainer mKeyContainer;
    private Refresher(KeyContainer keyContainer)
    {
      mKeyContainer = keyContainer;
    }
    
    @Override
    public void run() 
    {
      try
      {
        refreshLicence(mKeyContainer);
      }
      catch(Exception e)
      {
        LOGGER.error("Error refreshing proxy licences from master key server", e);
      }
    }
  }
  
  private class KeyContainer
  {
    private String mKey;
    /**
     * Volatile so that request threads see a licence set by a refresher thread without locking.
     */
    private volatile LicenceBean mLicence;
    
    private KeyContainer(String key)
    {
      mKey = key;
    }
    
    protected LicenceBean getLicence()
    {
      return mLicence;
    }
    
    protected void setLicence(LicenceBean licence)
    {
      mLicence = licence;
    }
    
    protected String getKey()
    {
      return mKey;
    }
  }
  
  /**
   * Installs a licence directly, replacing any container for its key, and starts no refresh for
   * it.
   */
  void setLicence(LicenceBean licence)
  {
    KeyContainer keyContainer = new KeyContainer(licence.getLicenceKey());
    keyContainer.mLicence = licence;
    mKeyData.put(licence.getLicenceKey(), keyContainer);
  }
}
