/*
 * Stores and checks licence lease tokens. writeToken places a token at a machine-dependent
 * position inside a random filler string and writes it to a per-type lease file, and readToken
 * cuts the same 16 characters back out, so reading needs the same system properties and host name
 * that chose the position. Both synchronized methods share a static cache of the last stored
 * string. generateToken and isPaid carry the paid flag in the case of the first character, and
 * calculateChecksum and validateChecksum guard values with a multiplicative checksum.
 */
package com.renvilia.ops.licence;

import com.renvilia.jdk.io.Directory;
import com.renvilia.jdk.io.File;
import com.renvilia.jdk.io.IOUtil;
import com.renvilia.jdk.lang.DateTime;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.net.NetUtil;
import com.renvilia.jdk.util.StringUtil;
import com.renvilia.ops.job.SchedulerStarter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TokenUtil
{
   private static final Logger LOGGER = Logger.get();

   /**
    * Every token is read back as exactly this many characters, which is why generateToken produces
    * tokens of this length.
    */
   private static final int TOKEN_LENGTH = 16;

   /**
    * Filler is TOKEN_LENGTH times this, 40000 characters, so a stored string is 40016 characters
    * long.
    */
   private static final int GARBAGE_FACTOR = 2500;

   public enum Type
   {
      PROXY,
      CLIENT;
   }

   /**
    * Once set, readToken returns from this cached string for either Type instead of reading the
    * file.
    */
   private static String sLastWrittenObfuscatedToken;

   public static synchronized void writeToken(Type type, String token)
   {
      try
      {
         String obfuscated = obfuscate(token);
         sLastWrittenObfuscatedToken = obfuscated;
         File tokenFile = getTokenFile(type);
         tokenFile.write(obfuscated);
      }
      catch (Exception e)
      {
         LOGGER.warn("Error writing licence token", e);
      }
   }

   public static synchronized String readToken(Type type)
   {
      try
      {
         if (sLastWrittenObfuscatedToken == null)
         {
            File tokenFile = getTokenFile(type);
            if (tokenFile.exists())
            {
               return deobfuscate(IOUtil.streamAsString(tokenFile.getInputStream()));
            }
            else
            {
               return null;
            }
         }
         else
         {
            return deobfuscate(sLastWrittenObfuscatedToken);
         }
      }
      catch (Exception e)
      {
         LOGGER.warn("Error reading licence token", e);
         return null;
      }
   }

   private static String deobfuscate(String tokenFileContents)
   {
      int pos = getTokenIndex();
      // Contents shorter than the index plus 16 yield an empty string rather than a substring
      // exception.
      if (pos + TOKEN_LENGTH > tokenFileContents.length())
      {
         return "";
      }
      return tokenFileContents.substring(pos, pos + TOKEN_LENGTH);
   }

   private static String obfuscate(String token)
   {
      String garbage = StringUtil.generateRandomString(TOKEN_LENGTH * GARBAGE_FACTOR);
      int pos = getTokenIndex();
      String retVal = garbage.substring(0, pos) + token + garbage.substring(pos);
      return retVal;
   }

   private static int getTokenIndex()
   {
      // The position depends only on OS name and version, user name, home directory and host name,
      // so the same user on the same host gets the same index on each run.
      String hasher = System.getProperty("os.name") + System.getProperty("os.version") + System.getProperty("user.name") + System.getProperty("user.home") + getHostName();
      int garbageLength = TOKEN_LENGTH * GARBAGE_FACTOR;
      int totalLen = TOKEN_LENGTH + garbageLength;
      // Example: a hash remainder of 40007 lands past the 40000 filler characters, so 16 is
      // subtracted to give 39991; results therefore stay within 0 to 39999.
      int initialResult = Math.abs(hasher.hashCode()) % (totalLen);
      if (initialResult >= garbageLength)
      {
         initialResult -= TOKEN_LENGTH;
      }
      return initialResult;
   }

   private static String getHostName()
   {
      return NetUtil.getHostName();
   }

   private static File getTokenFile(Type type) throws Exception
   {
      // The temp directory is always the first candidate and the fallback when no candidate is
      // writable.
      List<Directory> baseLocations = new ArrayList<Directory>(Arrays.asList(Directory.TEMP_DIR));

      if (new java.io.File("").isDirectory())
      {
         baseLocations.add(new Directory(""));
      }

      String typeString = type.toString().toLowerCase();

      if (type == Type.CLIENT)
      {
         String hostname = SchedulerStarter.getHostNameSafely(true);
         if (hostname != null)
         {
            // Client leases get one file per host, with non-word characters turned into
            // underscores; host web-01.local gives the suffix client.web_01_local.
            typeString += "." + hostname.replaceAll("\\W", "_");
         }
      }

      String fileName = "obsidian.licence.lease." + typeString;

      for (Directory dir : baseLocations)
      {
         File tokenFile = new File(dir, fileName);
         // The first candidate whose file is writable wins, so the temp directory is preferred
         // over the working directory.
         if (tokenFile.getJavaFile().canWrite())
         {
            return tokenFile;
         }
      }

      return new File(baseLocations.get(0), fileName);
   }

   public static boolean isPaid(String token)
   {
      // Null or empty tokens count as unpaid.
      return token != null && !token.isEmpty() && Character.isUpperCase(token.charAt(0));
   }

   public static String generateToken(boolean paid)
   {
      String prefix = StringUtil.generateRandomString(1, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
      // The case of the first letter carries the flag that isPaid reads; the 15 random characters
      // that follow bring the total to TOKEN_LENGTH.
      prefix = paid ? prefix.toUpperCase() : prefix.toLowerCase();
      return prefix + StringUtil.generateRandomString(TOKEN_LENGTH - 1);
   }

   public static long calculateChecksum(Object... objs)
   {
      // Multiplies a fixed seed by one factor per argument, so argument order does not matter,
      // overflow wraps silently, and any zero Number or zero-millisecond DateTime makes the result
      // 0.
      long checksum = 7919;
      for (Object obj : objs)
      {
         if (obj instanceof DateTime)
         {
            DateTime dt = (DateTime)obj;
            long millis = dt.getMillis();
            long mod = millis % 10;
            // Example: 1234 ms gives mod 4 and factor 1234*4 = 4936, while 1230 ms gives mod 0, so
            // 7853 is used in place of the zero.
            checksum *= millis * (mod == 0 ? 7853 : mod);
         }
         else if (obj instanceof Number)
         {
            checksum *= ((Number)obj).longValue();
         }
         else if (obj == null)
         {
            checksum *= 7309;
         }
         else
         {
            checksum *= obj.toString().hashCode();
         }
      }
      return checksum;
   }

   public static void validateChecksum(long checksum, Object... objs) throws IOException
   {
      // Recomputes over the given values, and any difference from the stored checksum raises
      // IOException.
      if (checksum != calculateChecksum(objs))
      {
         throw new IOException("Checksum error");
      }
   }
}
