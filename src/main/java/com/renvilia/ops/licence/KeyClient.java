package com.renvilia.ops.licence;

import com.renvilia.jdk.db.Database;
import com.renvilia.jdk.io.File;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.net.NetUtil;
import com.renvilia.jdk.text.Base64;
import com.renvilia.jdk.util.NamedThreadFactory;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.jdk.util.ThrowableUtil;
import com.renvilia.ops.Constant;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.event.Event;
import com.renvilia.ops.event.Level;
import com.renvilia.ops.job.AbstractJobRunnable;
import com.renvilia.ops.job.RunningHostManager;
import com.renvilia.ops.job.SchedulerStarter;
import com.renvilia.ops.parameter.ParameterException;
import com.renvilia.ops.parameter.Parameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A client for licence enforcement.
 */
public class KeyClient {

    private static final Logger LOGGER = Logger.get();
    static String sKeyPath = "/com/renvilia/ops/licence/Licence.bin";
    static String sSignaturePath = "/com/renvilia/ops/licence/HardwareLicence.bin";
    static String sHardwareListingPath = "/com/renvilia/ops/licence/HardwareListing.txt";
    static String HW_LICENCE_JAR_PROP = "Obsidian.Licence.File";
    public static final String KEY_LEASE_LENGTH_MULTIPLE = "clientKeyLeaseLengthMultiple";
    public static final String KEY_REFRESH_MINUTES = "clientKeyRefreshMinutes";
    public static final String KEY_SERVER_URL_BACKUP = "clientKeyServerUrlBackup";
    public static final String KEY_SERVER_URL = "clientKeyServerUrl";
    public static final String CLIENT_KEY = "clientKey";
    public static final String CLIENT_KEY_DESC = "As provided by Acme Licensing. Specify your licence key here.";
    public static final String STARTER_KEY = "RenviliaStarterKey";
    public static final String REGISTERED_NAME = "registeredName";
    public static final String DEFAULT_MASTER_URL = "https://licence.vendor.example/licence";
    public static final String DEFAULT_BACKUP_URL = "https://licence2.vendor.example/licence";

    private static final int GRACE_HOURS = 24;
    private static final int PAID_GRACE_HOURS = 96;
    private static final int GRACE_REQUIRED_UPTIME_HOURS = 12;

    /**
     * Executor for scheduled key pings.
     */
    volatile ScheduledThreadPoolExecutor mExecutor;

    /**
     * Whether the backup should be used as the primary. If the backup succeeds where the primary failed, we swap them, since we'd like to use the one that
     * succeeded most recently first in case of failure.
     */
    private boolean mBackupAsPrimary = false;
    private boolean mNotifiedOfNewVersion = false;

    /**
     * How often the key should be refreshed.
     */
    private final int mRefreshMinutes;
    /**
     * How long the key should be leased for. This is a multiple of {@link #mRefreshMinutes}; by checking prior to token expiry, it helps to ensure we always
     * have a valid time out there in case of repeated failures.
     */
    private final int mLeaseMinutes;

    /**
     * Mutex to be certain we don't ever start recurring refresh more than once.
     */
    private Object mStartRefreshMutex = new Object();
    /**
     * Whether a key check has already been performed. Used to tell the very first check apart from later ones.
     */
    private boolean mInitialized;
    /**
     * Whether recurring key refresh has started. This happens in a multi-host environment without a site or hardware-linked licence.
     */
    private boolean mRefreshStarted;
    /**
     * The current token. This may be, for instance, a leased token or a single host token.
     */
    private volatile Token mToken;
    /**
     * The first leased token. Once it has been held long enough, it allows a grace period when the current token has expired.
     */
    private volatile Token mInitialToken;

    /**
     * Shutdown status.
     */
    private volatile boolean mShutdown;

    /**
     * Shutdown.
     */
    public void shutdown() {
        LOGGER.info("Shutting down");
        // Shutdown is idempotent. The key is released on the calling thread before the executor is
        // stopped. shutdownNow interrupts a refresh in progress.
        if (!mShutdown) {
            mShutdown = true;
            releaseKey();
            if (mExecutor != null) {
                mExecutor.shutdownNow();
            }
        }
    }

    public KeyClient() throws ParameterException {
        // A value of zero or less makes scheduleAtFixedRate throw IllegalArgumentException once
        // recurring refresh starts.
        mRefreshMinutes = Parameters.get().getSingle(Integer.class, KEY_REFRESH_MINUTES, 5);
        int leaseLengthMultiple = Parameters.get().getSingle(Integer.class, KEY_LEASE_LENGTH_MULTIPLE, 12);
        if (leaseLengthMultiple < 2) {
            LOGGER.info(String.format("%s is %s and must be at least 2. Defaulting to 2.", KEY_LEASE_LENGTH_MULTIPLE, leaseLengthMultiple));
            leaseLengthMultiple = 2;
        }
        // The lease is a multiple of the refresh interval so a token outlives missed refreshes.
        // With the defaults, 5 × 12 gives a 60-minute lease renewed every 5 minutes. The multiple
        // is floored at 2 so at least one failed refresh is tolerated before expiry.
        mLeaseMinutes = mRefreshMinutes * leaseLengthMultiple;
    }

    public void verifyKey(AbstractJobRunnable abstractJobRunnable) throws LicenceException {
        Token t;
        boolean firstCheck;
        boolean refreshStarted;
        // The check-and-start happens under one mutex so recurring refresh starts at most once.
        // startRecurringRefresh runs a network lease on this thread, so concurrent callers wait
        // here until the first lease finishes.
        synchronized (mStartRefreshMutex) {
            // This is read before mInitialized is set, so only the very first call sees true.
            firstCheck = !mInitialized;
            if (!mRefreshStarted && isMultiHost() && !isSiteLicence() && !isHardwareLinked()) {
                startRecurringRefresh();
            }
            refreshStarted = mRefreshStarted;
            mInitialized = true;
        }
        // Site licences win over hardware-linked ones, which win over leasing. refreshStarted was
        // captured under the mutex so this branch matches the decision made there.
        if (isSiteLicence()) {
            t = getSiteLicenceToken(firstCheck);
        } else if (isHardwareLinked()) {
            t = getHardwareLinkedLicenceToken();
        } else if (refreshStarted) {
            t = getValidToken();
        } else {
            t = getSingleHostToken(firstCheck);
        }
        // getValidToken returns null once neither the lease nor any grace period remains.
        if (t == null) {
            throw new LicenceException("No valid licence available");
        }
        abstractJobRunnable.markExpiry(t.getExpiry());
    }

    private boolean isMultiHost() {
        try {
            Callable<Boolean> callable = new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return getActiveHostCount() > 1;
                }
            };
            return ThreadContext.runAutonomous(callable, Constant.getDatabase(), KeyClient.class.getSimpleName());
        } catch (Exception e) {
            // If the count fails, a lease is required rather than assuming a single host.
            logAndNotify(Level.WARNING, "Could not perform active host count check. Assuming multi-host environment (key lease required).", e);
            return true;
        }
    }

    DateTime mSiteLicenceCheck = new DateTime();
    Boolean mSiteLicence;
    /** Whether hardware licensing is used. If this is true, then we may completely bypass key refresh. */
    Boolean mHardwareLinkedLicence;
    private ScheduledFuture<?> mScheduledFuture;

    /**
     * Stop the refresh task if it's running.
     */
    private void stopRecurringRefreshIfRunning() {
        if (mScheduledFuture != null) {
            // cancel(false) lets a key check already in progress finish.
            mScheduledFuture.cancel(false);
            mScheduledFuture = null;
        }
    }

    boolean isHardwareLinked() {
        // Hardware-linked licences may be operated without calling home.
        // The licence key contains "Hardware-Linked Licensee" or "Hardware-Linked Licencee"; a signature and a hardware listing
        // are read from the licence jar or the classpath.
        if (mHardwareLinkedLicence == null) {
            try {
                String signature = null;
                String hwListing = null;
                String licenceKey = StringUtil.maskNullString(getClientKey()).toLowerCase();
                String hwLicenceFile = System.getProperty(HW_LICENCE_JAR_PROP);
                if (hwLicenceFile == null || hwLicenceFile.isEmpty()) {
                    // The property is looked up by its exact name first, then by its lower-cased
                    // name.
                    hwLicenceFile = System.getProperty(HW_LICENCE_JAR_PROP.toLowerCase());
                }
                if (hwLicenceFile != null && !hwLicenceFile.isEmpty()) {
                    ZipInputStream zis = new ZipInputStream(new FileInputStream(hwLicenceFile));
                    try {
                        ZipEntry entry = null;
                        // Zip entry names carry no leading slash, unlike classpath resource paths,
                        // hence substring(1). The loop stops once both entries are found.
                        while ((entry = zis.getNextEntry()) != null && (signature == null || hwListing == null)) {
                            if (signature == null && entry.getName().equals(sSignaturePath.substring(1))) {
                                signature = IOUtil.streamAsString(zis, "UTF-8", false);
                            } else if (hwListing == null && entry.getName().equals(sHardwareListingPath.substring(1))) {
                                hwListing = IOUtil.streamAsString(zis, "UTF-8", false);
                            }
                        }
                    } finally {
                        IOUtil.closeQuietly(zis);
                    }
                } else {
                    // Without a licence jar, both files come from the classpath; a missing
                    // resource yields null.
                    signature = nullableStreamAsString(KeyClient.class.getResourceAsStream(sSignaturePath));
                    hwListing = nullableStreamAsString(KeyClient.class.getResourceAsStream(sHardwareListingPath));
                }
                // Both spellings are accepted, compared lower-cased. Both the signature and the
                // listing must be present.
                if ((licenceKey.contains("hardware-linked licencee") || licenceKey.contains("hardware-linked licensee"))
                        && signature != null && hwListing != null) {
                    // Two conditions must hold: the listing must carry a valid signature, and this
                    // machine's "mac/host" string must appear in it (case-insensitive substring).
                    boolean isHardware = verify(hwListing, signature);
                    String currentMacAndHost = getMacAndHost().toLowerCase();
                    boolean matchMacHost = hwListing.toLowerCase().contains(currentMacAndHost);
                    LOGGER.debug(String.format("isHardware[%s], matchMacHost[%s], macHost[%s]", isHardware, matchMacHost, currentMacAndHost));
                    if (isHardware && matchMacHost) {
                        logAndNotify(Level.INFO, "Hardware-linked licence verified for " + currentMacAndHost, null);
                        mHardwareLinkedLicence = true;
                    } else {
                        logAndNotify(Level.ERROR, "Hardware-linked licence invalid for " + currentMacAndHost, null);
                        mHardwareLinkedLicence = false;
                    }
                } else {
                    mHardwareLinkedLicence = false;
                }
            } catch (Exception e) {
                // log stack trace; this is unexpected, I would expect return reasons, not exceptions.
                LOGGER.warn("Error validating hardware licence", e);
                mHardwareLinkedLicence = false;
            }
            // hardware-linked licences don't need to be called home; stop the refresh
            if (mHardwareLinkedLicence == Boolean.TRUE) {
                stopRecurringRefreshIfRunning();
            }
        }
        return mHardwareLinkedLicence;
    }

    private String nullableStreamAsString(InputStream is) throws IOException {
        return is == null ? null : IOUtil.streamAsString(is, "UTF-8");
    }

    protected String getMacAndHost() {
        return NetUtil.getMacAddress() + "/" + NetUtil.getHostName();
    }

    boolean isSiteLicence() {
        // site licences can change; re-check a negative result at most every 10 minutes, or if we have no cached response
        if (mSiteLicence == null
                || (mSiteLicence == false && mSiteLicenceCheck.addMinutes(10).compareTo(new DateTime()) < 0)) {
            mSiteLicenceCheck = new DateTime();
            // Cleared while checking. The early return below leaves it null, so a missing
            // registered name is checked again on every call.
            mSiteLicence = null;
            try {
                String clientKey = getClientKey();
                String licenceKey = StringUtil.maskNullString(clientKey);
                // Only keys longer than 50 characters can be site licences. For those, the key is
                // the Base64 signature over the registered name.
                if (licenceKey.length() > 50) {
                    String registeredName = getRegisteredName();
                    if (registeredName == null || "n/a".equalsIgnoreCase(registeredName)) {
                        return false;
                    }
                    mSiteLicence = verify(registeredName, licenceKey);
                    if (mSiteLicence) {
                        logAndNotify(Level.INFO, "Site licence verified for " + registeredName, null);
                    }
                } else {
                    mSiteLicence = false;
                }
            } catch (Exception e) {
                // log stack trace; this is unexpected, I would expect return reasons, not exceptions.
                LOGGER.warn("Error verifying site license", e);
                mSiteLicence = false;
            }
            // site licences don't need to be called home; stop the refresh
            if (mSiteLicence == Boolean.TRUE) {
                stopRecurringRefreshIfRunning();
            }
        }
        return mSiteLicence;
    }

    private boolean verify(String toSign, String base64Signature) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException,
            SignatureException, IOException, File.FileIOException, File.InvalidFileException {
        String chars = "1;BIj08E5lt(*Y-,{6SU&g\'@9CLX}i>[xb=N#%+m3D40Zc|.vTyhQPAVw2z]<rWa?sok:FqfMOR\"7)nHuJ$d_Gp^eK!";
        // Line endings are normalised to LF so a listing edited on Windows still verifies.
        toSign = toSign.replace("\r\n", "\n");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The RSA public key is loaded from the classpath on every call.
        byte[] bytes = IOUtil.getBytes(KeyClient.class.getResourceAsStream(sKeyPath));
        KeySpec ks = new X509EncodedKeySpec(bytes);
        PublicKey pubKey = keyFactory.generatePublic(ks);
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(pubKey);
        // The bytes fed to the signature are derived from toSign and the fixed table above. They
        // must match what the signer produced exactly, or every existing licence stops verifying.
        // Input under 5 characters throws StringIndexOutOfBoundsException, which both callers turn
        // into false.
        for (int i = 0; i < chars.length() - 58; i++) {
            sig.update((chars.substring(3, 4) +
                    (toSign.length() > 10
                            ? (toSign.substring(0, 10) + chars.substring(15, 18) + toSign.substring(8))
                            : (toSign.substring(0, 1) + chars.substring(17, 29) + toSign))
                    + chars.substring(67, 68) + chars.substring(73 - i, 74)).getBytes("UTF-8"));
            sig.update((toSign.substring(3) + chars.substring(70 - i) + toSign).getBytes("UTF-8"));
            sig.update((chars.charAt(Math.max(44 - i, 0)) + chars.charAt(83) + toSign.charAt(Math.min(14, toSign.length() - 1)) + toSign +
                    toSign.substring(3, 5)).getBytes("UTF-8"));
        }
        return sig.verify(Base64.decode(base64Signature));
    }

    protected Dispatcher getDispatcher() {
        return Dispatcher.get();
    }

    protected String getRegisteredName() throws ParameterException {
        return Parameters.get().getSingle(String.class, REGISTERED_NAME, null);
    }

    protected String getClientKey() throws ParameterException {
        return Parameters.get().getSingle(String.class, CLIENT_KEY);
    }

    protected int getActiveHostCount() throws Database.DBException {
        return new RunningHostManager().getActiveHostCount();
    }

    /**
     * Start key refresh. The first key check runs immediately in the calling thread, so that a token is available for the
     * key check that follows; further checks are scheduled on the executor.
     */
    private void startRecurringRefresh() {
        mRefreshStarted = true;
        Runnable command = new Refresher();
        command.run();
        scheduleUpdate(command);
    }

    /**
     * Schedules the command to run at a fixed rate of {@link #mRefreshMinutes}.
     */
    protected void scheduleUpdate(Runnable command) {
        initExecutor();
        // The first scheduled run waits one interval, since startRecurringRefresh already ran the
        // check once.
        mScheduledFuture = mExecutor.scheduleAtFixedRate(command, mRefreshMinutes, mRefreshMinutes, TimeUnit.MINUTES);
    }

    /**
     * Runs the command just once, immediately, on the executor.
     */
    protected void runOnce(Runnable command) {
        initExecutor();
        mExecutor.submit(command);
    }

    /**
     * Prepare the ScheduledThreadPoolExecutor if it's not already available.
     */
    private synchronized void initExecutor() {
        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("obsidian-licence-refresher"));
            // After shutdownNow, neither delayed nor periodic tasks run again.
            mExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            mExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        }
    }

    /**
     * Leases a key, releases it again and clears the tokens.
     */
    synchronized void performKeyCheckAndRelease() throws LicenceException {
        try {
            performKeyCheck(false);
            releaseKey();
        } finally {
            // Tokens are cleared even when the lease fails, so nothing from this one-off check is
            // kept.
            clearTokens();
        }
    }

    /**
     * One shot to check key with appropriate logging and re-try/backup server handling.
     *
     * @param release release or refresh?
     */
    synchronized void performKeyCheck(boolean release) throws LicenceException {
        String action = (release ? "release" : "lease");
        String primaryUrl = null;
        String backupUrl = null;
        try {
            primaryUrl = Parameters.get().getSingle(String.class, KEY_SERVER_URL);
            backupUrl = Parameters.get().getSingle(String.class, KEY_SERVER_URL_BACKUP);
        } catch (ParameterException e) {
            throw new LicenceException(e);
        }
        // The server that last succeeded is tried first.
        if (mBackupAsPrimary) {
            String newPrimary = backupUrl;
            backupUrl = primaryUrl;
            primaryUrl = newPrimary;
        }
        Response response = checkServer(primaryUrl, release, false);
        // A refusal from the primary drops the initial token, which removes any grace period. The
        // backup is not tried.
        if (response.getCode() == 403) {
            // clear initial token on a refusal of any sort
            mInitialToken = null;
            throw new LicenceRefusalException(response.getFailureMessage() + " (" + primaryUrl + ")");
        } else if (response.getCode() != 200) {
            if (StringUtil.isEmpty(backupUrl)) {
                throw new LicenceException("Licence " + action + " failed for primary key server " + primaryUrl + " with response code " + response.getCode());
            } else {
                // A code of -1 means no HTTP response, and checkServer has already notified about
                // that.
                if (response.getCode() != -1) {
                    logAndNotify(Level.WARNING, "Leased failed for primary server with response code " + response.getCode() + "; trying backup", null);
                }
                LOGGER.info("Attempting backup server for licence " + action + " since primary server failed with response code " + response.getCode());
                Response backupResponse = checkServer(backupUrl, release, false);
                if (backupResponse.getCode() != 200) {
                    if (backupResponse.getCode() == 403) {
                        // still not valid; just thrown refusal
                        throw new LicenceRefusalException(backupResponse.getFailureMessage() + " (" + backupUrl + ")");
                    } else {
                        throw new LicenceException("Licence " + action + " failed for backup key server " + backupUrl + " with response code " +
                                backupResponse.getCode());
                    }
                } else {
                    LOGGER.info("Successfully completed licence " + action + " from backup server; swapping backup url with primary.");
                    // This is toggled rather than set, so if the other server later rescues a
                    // failure, the order flips back.
                    mBackupAsPrimary = !mBackupAsPrimary;
                }
            }
        }
    }

    private Response checkServer(String serverUrl, boolean release, boolean redirectFollowed) {
        LOGGER.info("Attempting to " + (release ? "release" : "obtain") + " licence from server " + serverUrl);
        // -1 stands for "no HTTP response", used when any exception occurs.
        int responseCode = -1;
        String failureMessage = null;
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        String redirect = null;
        try {
            URL url = new URL(serverUrl);
            connection = connect(url);
            boolean allowSelfSigned = Parameters.get().getSingle(Boolean.class, "allowSelfSignedCert", false);
            TrustModifier.getInstance().modify(connection, allowSelfSigned);
            connection.setDoOutput(true);
            out = connection.getOutputStream();
            boolean isStarterKey = writeParams(out, release);
            out.close();
            responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                in = connection.getInputStream();
                // A starter key answer carries a new key. It is stored, then the request is
                // repeated with that key, and that result replaces this one.
                if (isStarterKey && !release) {
                    // starter keys: grab the new key and set it!
                    setStarterKey(in);
                    Response starterResponse = checkServer(serverUrl, release, redirectFollowed);
                    responseCode = starterResponse.getCode();
                    failureMessage = starterResponse.getFailureMessage();
                } else if (release) {
                    logAndNotify(Level.INFO, "Successfully released licence from server " + serverUrl + ".", null);
                    clearTokens();
                } else {
                    // then consume the token from the servlet; we'll persist it as ours for now
                    Token t = Token.read(in);
                    DateTime doneResponse = new DateTime();
                    // Expiry is computed locally from the time of the response plus the lease
                    // length, for example now + 60 minutes.
                    t.setExpiry(doneResponse.addMinutes(mLeaseMinutes));
                    // The token is persisted so writeParams can send it after a restart, when
                    // mToken is still null.
                    TokenUtil.writeToken(TokenUtil.Type.CLIENT, t.getToken());
                    // The first token is kept until a refusal, a release or clearTokens, because
                    // it anchors the grace period.
                    if (mInitialToken == null) {
                        mInitialToken = t;
                    }
                    mToken = t;
                    logAndNotify(Level.INFO, "Successfully refreshed licence from server " + serverUrl + " for " + mLeaseMinutes + " minutes.", null);

                    if (!mNotifiedOfNewVersion && t.isVersionOutOfDate()) {
                        // only log this once, since it's far to verbose to do so more than once.
                        String versionMsg = String.format("A new version of Obsidian is available (%s). See http://scheduler.vendor.example/download to " +
                                "download or to view release notes.", t.getLatestVersion());
                        logAndNotify(Level.INFO, versionMsg, null);
                        mNotifiedOfNewVersion = true;
                    }
                }
            } else if (responseCode == 301 || responseCode == 302) {
                // A redirect is followed once only. A second redirect returns its 30x code as the
                // response.
                redirect = connection.getHeaderField("Location");
            } else if (responseCode == 403) {
                // read error body
                in = connection.getErrorStream();
                failureMessage = IOUtil.streamAsString(in, "UTF-8", false);
            }
        } catch (Exception e) {
            if (release) {
                logAndNotify(Level.WARNING, "Error contacting licence server " + serverUrl + " for key release", e);
                responseCode = -1;
            } else {
                // The level is WARNING while a valid token remains, and ERROR once licensing is
                // actually at risk.
                boolean immediate = isValid();
                logAndNotify(immediate ? Level.WARNING : Level.ERROR, "Error contacting licence server " + serverUrl + " for key lease", e);
                responseCode = -1;
            }
        } finally {
            IOUtil.closeQuietly(out);
            IOUtil.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The redirect is followed only after the finally block has closed this connection.
        if (redirect != null && !redirectFollowed) {
            LOGGER.info("Following licence servlet redirect to " + redirect);
            return checkServer(redirect, release, true);
        } else {
            return new Response(responseCode, failureMessage);
        }
    }

    private void clearTokens() {
        mInitialToken = null;
        mToken = null;
    }

    private void setStarterKey(InputStream in) throws Exception {
        Token t = Token.read(in);
        final String newKey = t.getToken();
        ThreadContext.runAutonomous(new Callable<Object>() {
            public Object call() throws Exception {
                Parameters.get().setSingleValue(CLIENT_KEY, String.class, newKey, Category.LICENCE, true, CLIENT_KEY_DESC);
                // force reload
                Parameters.get().reloadCache();
                return null; // no need to return
            }
        }, Constant.getDatabase(), "trialKey");
    }

    protected HttpURLConnection connect(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * @return Whether we have a starter key.
     */
    private boolean writeParams(OutputStream out, boolean release) throws UnsupportedEncodingException, IOException, File.FileException,
            ParameterException {
        String key = getClientKey();
        String licenceKey = StringUtil.maskNullString(key);
        // Falls back to the persisted token when none is held in memory.
        String token = mToken == null ? TokenUtil.readToken(TokenUtil.Type.CLIENT) : mToken.getToken();
        String s = "key=" + licenceKey
                + "&version=" + "4.1.0"
                + "&designator=" + URLEncoder.encode(SchedulerStarter.getHostNameSafely(true), "UTF-8")
                + "&token=" + token
                + (release ? "&release=true" : "&leaseMinutes=" + mLeaseMinutes);
        out.write(s.getBytes("UTF-8"));
        return key.equals(STARTER_KEY);
    }

    private boolean isValid() {
        return getValidToken() != null;
    }

    private Token getValidToken() {
        Token token = mToken;
        if (token != null) {
            DateTime now = new DateTime();
            if (token.getExpiry().compareTo(now) > 0) {
                return token;
            }
            Token init = mInitialToken;
            // if initial token exists and has been valid for at least 12 hours,
            // then increase expiry on current token by the grace period and then create a new token with that expiry for comparison purposes
            if (init != null && init.getExpiry().compareTo(now.addHours(-GRACE_REQUIRED_UPTIME_HOURS)) <= 0) {
                int graceHours = init.isPaid() ? PAID_GRACE_HOURS : GRACE_HOURS;
                // The grace token reuses the initial token's value with the extended expiry.
                Token graceToken = new Token(init.getToken(), token.getExpiry().addHours(graceHours), "4.1.0");
                if (graceToken.getExpiry().compareTo(now) > 0) {
                    return graceToken;
                }
            }
        }
        return null;
    }

    private Token getSingleHostToken(boolean firstCheck) {
        // single host environments won't get a token from the licence server!
        // instead, we'll expire 24 minutes from now
        DateTime date = new DateTime().addMinutes(GRACE_HOURS);
        if (firstCheck) {
            logAndNotify(Level.INFO, "Licence check success not required on single host setup. Successful check will be required if other nodes are " +
                    "detected.", null);
            // The one-off lease and release runs on the executor, so startup does not wait on the
            // network.
            runOnce(new SingleNodeStartupNotification());
        }
        return Token.createSingleHostToken(date);
    }

    private Token getSiteLicenceToken(boolean firstCheck) {
        // site licences won't get a token from the licence server!
        // instead, we'll expire 24 minutes from now
        DateTime date = new DateTime().addMinutes(GRACE_HOURS);
        if (firstCheck) {
            logAndNotify(Level.INFO, "Licence check success not required on site licence key.", null);
        }
        return Token.createSiteLicenceToken(date);
    }

    private Token getHardwareLinkedLicenceToken() {
        DateTime date = new DateTime().addMinutes(GRACE_HOURS);
        return Token.createHardwareLinkedLicenceToken(date);
    }

    void releaseKey() {
        Token token = mToken;
        // Single-host tokens were never leased, so there is nothing to release.
        if (token != null && !token.isSingleHost()) {
            try {
                performKeyCheck(true);
            } catch (Exception e) {
                logAndNotify(Level.WARNING, "Error releasing licence from key server", e);
            }
        }
    }

    private void logAndNotify(Level level, String msg, Exception e) {
        // Events are suppressed once shutdown starts, including those from the release done during
        // shutdown.
        if (!mShutdown) {
            getDispatcher().dispatch(new Event(Category.LICENCE, level, msg, e == null ? null : ThrowableUtil.getStackTrace(e)));
        }
    }

    /**
     * Every exception is caught because scheduleAtFixedRate cancels all later runs after a task
     * throws.
     */
    private final class Refresher implements Runnable {
        public void run() {
            try {
                performKeyCheck(false);
            } catch (LicenceRefusalException e) {
                logAndNotify(Level.ERROR, "Licence was refused: " + e.getMessage(), e);
            } catch (Exception e) {
                boolean immediate = isValid();
                logAndNotify(immediate ? Level.WARNING : Level.ERROR, "Error obtaining licence from key server", e);
            }
        }
    }

    /**
     * A code of -1 means the server gave no HTTP response.
     */
    static class Response {

        private final int mCode;
        private final String mFailureMessage;

        private Response(int responseCode, String failureMessage) {
            mCode = responseCode;
            mFailureMessage = failureMessage;
        }

        public int getCode() {
            return mCode;
        }

        public String getFailureMessage() {
            return mFailureMessage;
        }
    }

    /**
     * Single node startup notification. Leases a key once and releases it again, so the licence server learns of a single-node start.
     */
    class SingleNodeStartupNotification implements Runnable {
        public void run() {
            try {
                performKeyCheckAndRelease();
            } catch (Exception e) {
                logAndNotify(Level.INFO, "Failure attempting single node startup notification.", e);
            }
        }
    }
}
