/*
 * Carries a licence and a requested lease length between the proxy and the master key server as
 * XML, with a checksum over licence key, issue date and lease minutes. The two-argument
 * constructor computes the checksum and write serialises the whole object. read deserialises the
 * message and checks the checksum before returning it.
 */
package com.renvilia.ops.licence;

import com.renvilia.jdk.text.XMLUtil;
import com.renvilia.ops.bean.LicenceBean;

import java.io.InputStream;
import java.io.OutputStream;

public class ProxyMessage
{
  private LicenceBean mLicence;
  private int mLeaseMinutes;
  private long mChecksum;
  
  public ProxyMessage()
  {
  }
  
  public ProxyMessage(LicenceBean licence, int leaseMinutes)
  {
    mLicence = licence;
    mLeaseMinutes = leaseMinutes;
    mChecksum = TokenUtil.calculateChecksum(mLicence.getLicenceKey(), mLicence.getIssueDate(), leaseMinutes);
  }
  
  public LicenceBean getLicence()
  {
    return mLicence;
  }

  public int getLeaseMinutes()
  {
    return mLeaseMinutes;
  }

  public static ProxyMessage read(InputStream in) throws Exception
  {
    ProxyMessage msg = (ProxyMessage)XMLUtil.fromXmlStream(in);
    LicenceBean lic = msg.getLicence();
    // A message without a licence is still checked, against a new LicenceBean's key and issue
    // date.
    if(lic == null) lic = new LicenceBean();
    TokenUtil.validateChecksum(msg.mChecksum, lic.getLicenceKey(), lic.getIssueDate(), msg.mLeaseMinutes);
    return msg;
  }
  
  public void write(OutputStream out) throws Exception
  {
    XMLUtil.writeXml(out, this, true, false);
  }
}
