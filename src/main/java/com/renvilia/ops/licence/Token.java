/*
 * Holds a lease token, its expiry and a latest version text, and moves them to and from XML with a
 * checksum over the token and the expiry. The factories build tokens whose text is a fixed marker,
 * which isSingleHost and isSiteLicence recognise. read checks the checksum through
 * TokenUtil.validateChecksum before returning the token.
 */
package com.renvilia.ops.licence;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.text.XMLUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class Token
{
  private static final String SINGLE_HOST_KEY = "SINGLE_HOST";
  private static final String SITE_LICENCE = "SITE_LICENCE";
  private static final String HARDWARE_LINKED_LICENCE = "HARDWARE_LINKED_LICENCE";
  
  private String mToken;
  private String mLatestVersion;
  private DateTime mExpiry;
  private long mChecksum;
  
  public static Token createSingleHostToken(DateTime expiry)
  {
    return new Token(SINGLE_HOST_KEY, expiry, "4.1.0");
  }
  
  public static Token createSiteLicenceToken(DateTime expiry)
  {
    return new Token(SITE_LICENCE, expiry, "4.1.0");
  }
  
  public static Token createHardwareLinkedLicenceToken(DateTime expiry)
  {
    return new Token(HARDWARE_LINKED_LICENCE, expiry, "4.1.0");
  }
  
  public Token()
  {
  }
  
  public Token(String token, DateTime expiry, String version)
  {
    mToken = token;
    mExpiry = expiry;
    mLatestVersion = version;
    // The checksum covers only the token and the expiry, not the version text.
    mChecksum = TokenUtil.calculateChecksum(mToken, mExpiry);
  }

  public String getToken()
  {
    return mToken;
  }

  public DateTime getExpiry()
  {
    return mExpiry;
  }
  
  public void setExpiry(DateTime expiry)
  {
    mExpiry = expiry;
  }
  
  public static Token read(InputStream in) throws Exception
  {
    Token token = (Token)XMLUtil.fromXmlStream(in);
    TokenUtil.validateChecksum(token.mChecksum, token.mToken, token.mExpiry);
    return token;
  }
  
  public void write(OutputStream out) throws Exception
  {
    XMLUtil.writeXml(out, this, true, false);
  }

  public String getLatestVersion()
  {
    return mLatestVersion;
  }

  public void setLatestVersion(String latestVersion)
  {
    mLatestVersion = latestVersion;
  }

  @Override
  public String toString()
  {
    return "Token [mToken=" + mToken + ", mExpiry=" + mExpiry + "]";
  }

  public boolean isSingleHost()
  {
    return SINGLE_HOST_KEY.equals(mToken);
  }
  
  public boolean isSiteLicence()
  {
    return SITE_LICENCE.equals(mToken);
  }
  
  public boolean isPaid()
  {
    return TokenUtil.isPaid(mToken);
  }

  public boolean isVersionOutOfDate()
  {
    // True when the latest version text sorts after 4.1.0 under String.compareTo; a null version
    // gives false.
    return getLatestVersion() != null && getLatestVersion().compareTo("4.1.0") > 0;
  }
}
