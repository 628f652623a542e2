package com.syretec.jj;

import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.util.code.Md5;

import java.security.MessageDigest;

/**
String utility methods that the JJ protocol uses.
*/

public class StringCodec
{
    /**
    Checks if a string contains only digits and letters.
    */

    public static boolean isAlphanumeric(String s)
    {
        return isAlphanumericMin(s,1);
    }

    /**
    Checks if a string contains only digits and letters with
    a minimum length limit.
    */

    public static boolean isAlphanumericMin(String s,int min)
    {
        if(s==null || s.length()<min) return false;
        for(int i=0;i<s.length();i++)
        {
            char c=s.charAt(i);
            if(c<'0' || c>'9' && c<'A' || c>'Z' && c<'a' || c>'z') return false;
        }
        return true;
    }

    /**
    Converts a name into a safe form where upper case letters are
    lowered and other characters besides digits, lower case letters,
    '-', '_' and single inner dots are replaced with '_'. If original
    was safe, returns true. If 's' is shorter than 2, returns false.
    If 'out' is null then stops conversion at first unsafe character,
    meaning the return value is true (safe) only if complete string
    was validated.
    */

    public static boolean toSafeName(String s,StringBuffer out)
    {
        if(s.length()<2) return false;
        char last='\0';
        boolean result=true;
        for(int i=0;i<s.length();i++)
        {
            boolean middle=(last!='.' && i>0 && i<s.length()-1);
            last=s.charAt(i);
            if(last>='0' && last<='9' || last>='a' && last<='z' || last=='-' || last=='_' || middle && last=='.')
            {
                if(out!=null) out.append(last);
            }
            else if(out==null)
            {
                return false;
            }
            else
            {
                if(last>='A' && last<='Z') out.append((char)(last+'a'-'A')); else out.append('_');
                result=false;
            }
        }
        return result;
    }

    /**
    Converts a name into a safe form where the name is prefixed
    with a tilde and specials are replaced as in toSafeName.
    Returns true if the name part was safe. A name without tilde
    prefix is only checked when 'out' is given, else false is
    returned. Result always has tilde prefix.
    */

    public static boolean toSafeNameWithPrefix(String s,StringBuffer out)
    {
        if(out!=null) out.append('~');
        if(s.startsWith("~"))
        {
            return toSafeName(s.substring(1),out);
        }
        else if(out!=null)
        {
            return toSafeName(s,out);
        }
        return false;
    }

    /**
    Checks if a string is email address.
    */

    public static boolean isEmailAddress(String addr)
    {
        int n=addr.indexOf('@');
        return n>0 && toSafeName(addr.substring(0,n),null) && toSafeName(addr.substring(n+1),null);
    }

    /**
    Checks if a string has a tilde prefix.
    */

    public static boolean hasTildePrefix(String s)
    {
        return s!=null && s.startsWith("~");
    }

    /**
    Adds or removes the tilde prefix of the provided name.
    */

    public static String toggleTildePrefix(String s,boolean tilde)
    {
        if(s==null) return null;
        if(s.startsWith("~"))
        {
            return tilde ? s : s.substring(1);
        }
        return tilde ? "~"+s : s;
    }

    /**
    Converts a string into a Latin-1 encoded byte stream.
    */

    public static byte[] toBytes(String s)
    {
        byte[] b=new byte[s.length()];
        for(int i=0;i<b.length;i++)
        {
            b[i]=(byte)(s.charAt(i)&0xff);
        }
        return b;
    }

    /**
    Converts a Latin-1 encoded byte stream to a string.
    */

    public static String toLatin1String(byte[] data)
    {
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<data.length;i++)
        {
            sb.append((char)(data[i]&0xff));
        }
        return sb.toString();
    }

    /**
    Encodes a string using a key.
    */

    public static String encodeWithKey(String s,String key)
    {
        return encodeBytesWithKey(toBytes(s),key);
    }

    /**
    Encodes a Latin-1 encoded byte stream representing a string
    using a key.
    */

    public static String encodeBytesWithKey(byte[] in,String k)
    {
        // stage 1: escape other bytes as two letters 'A'..'P'

        StringBuffer sb=new StringBuffer();
        for(int i=0;i<in.length;i++)
        {
            int m=in[i]&0xff;
            if(m>='0' && m<='9' || m>='a' && m<='z' || m>='Q' && m<='Z')
            {
                sb.append((char)m);
            }
            else
            {
                sb.append((char)(m/16+'A'));
                sb.append((char)(m%16+'A'));
            }
        }

        // stage 2: encrypt using a key

        StringBuffer rv=new StringBuffer();
        String hash="";
        int seed=0;

        for(int i=0;i<sb.length();i++)
        {
            char c1=sb.charAt(i);

            // char to number

            int n1=0;
            if(c1>='0' && c1<='9') n1=c1-'0';
            else if(c1>='a' && c1<='z') n1=c1-'a'+10;
            else n1=c1-'A'+36;

            // number to char

            if(seed==0) hash=Md5.transform(hash+k+sb.length());
            char cseed1=hash.charAt(seed);
            int cpos1=(cseed1 - '0') > 9 ? cseed1-'0'-7-32 : cseed1-'0';
            char cseed2=hash.charAt(seed+1);
            int cpos2=(cseed2 - '0') > 9 ? cseed2-'0'-7-32 : cseed2-'0';
            seed=(seed+2)%32;

            int n=(n1+cpos1*16+cpos2)%62;

            char c;
            if(n<=9) c=(char)(n+'0'); else if(n<=35) c=(char)(n+'a'-10); else c=(char)(n+'A'-36);
            rv.append(c);
        }

        return rv.toString();
    }

    /**
    Decodes a string using a key.
    */

    public static String decodeWithKey(String in,String k)
    {
        return toLatin1String(decodeToBytes(in,k));
    }

    /**
    Decodes a string to a Latin-1 encoded byte stream using a key.
    */

    public static byte[] decodeToBytes(String in,String k)
    {
        // stage 1: decrypt using a key

        String hash="";
        int seed=0;
        byte[] raw=new byte[in.length()];
        int copy=-1;
        int n=0;
        char c2;

        for(int i=0;i<in.length();i++)
        {
            char c1=in.charAt(i);

            // char to number

            int n1=0;
            if(c1>='0' && c1<='9') n1=c1-'0';
            else if(c1>='a' && c1<='z') n1=c1-'a'+10;
            else if(c1>='A' && c1<='Z') n1=c1-'A'+36;
            else continue;

            // number to char

            if(seed==0) hash=Md5.transform(hash+k+in.length());
            char cseed1=hash.charAt(seed);
            int cpos1=(cseed1 - '0') > 9 ? cseed1-'0'-7-32 : cseed1-'0';
            char cseed2=hash.charAt(seed+1);
            int cpos2=(cseed2 - '0') > 9 ? cseed2-'0'-7-32 : cseed2-'0';
            seed=(seed+2)%32;

            int v=n1-(cpos1*16+cpos2);
            while(v<0) v+=62;
            v=v%62;

            if(v<=9) c2=(char)(v+'0'); else if(v<=35) c2=(char)(v+'a'-10); else c2=(char)(v+'A'-36);

            if(c2<'A' || c2>'P')
            {
                raw[n++]=(byte)c2;
            }
            else if(copy==-1)
            {
                copy=c2;
            }
            else
            {
                raw[n++]=(byte)((copy-'A')*16+(c2-'A'));
                copy=-1;
            }
        }

        if(n<raw.length)
        {
            byte[] tmp=new byte[n];
            System.arraycopy(raw,0,tmp,0,n);
            raw=tmp;
        }

        return raw;
    }

    /**
    Creates a random hash string.
    */

    public static String newRandomHash()
    {
        return Md5.transform(""+System.currentTimeMillis()+Math.random());
    }

    /**
    Checks if the first character of the string is in a list of characters.
    */

    public static boolean isFirstCharIn(String s,String chars)
    {
        return s!=null && s.length()>1 && chars.indexOf(s.charAt(0))!=-1;
    }

    /**
    Creates a hex string with given algorithm from a string.
    */

    public static String digestHex(String in,String algorithm)
    {
        try
        {
            byte[] data=in.getBytes();
            MessageDigest md=MessageDigest.getInstance(algorithm);
            data=md.digest(data);
            return Md5.toHex(data);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
    Applies a transformation specifier on a string.
    */

    public static String applyTransformSpec(String type,String spec,String s)
    {
        if(type.equals("b") && spec!=null)
        {
            boolean trOne=false;

            while(true)
            {
                if(spec.length()<2) return (trOne ? s : null);

                String cmd=spec.substring(0,2);
                spec=spec.substring(2);

                if(cmd.equals("M5"))
                {
                    trOne=true;
                    s=Md5.transform(s);
                }
                else if(cmd.equals("S1"))
                {
                    trOne=true;
                    s=digestHex(s,"SHA-1");
                }
                else if(cmd.equals("S2"))
                {
                    trOne=true;
                    s=digestHex(s,"SHA-256");
                }
                else if(cmd.equals("CR") || cmd.equals("CL"))
                {
                    if(spec.length()<2) return null;
                    int len=IntegerFuns.parseInt(spec.substring(0,2),-1,16);
                    if(len<0 || spec.length()<2+len) return null;
                    String append=spec.substring(2,2+len);
                    if(cmd.equals("CR")) s=s+append; else s=append+s;
                    spec=spec.substring(2+len);
                }
                else
                {
                    return null;
                }

                if(s==null) return null;
            }
        }
        else if(type.equals("a"))
        {
            return Md5.transform(s);
        }
        return null;
    }

    /**
    Creates md5(part1+part2)
    */

    public static String md5OfConcat(String a,String b)
    {
        return Md5.transform(a+b);
    }

    /**
    Creates md5(part1+part2)
    */

    public static String md5OfPair(String a,String b)
    {
        return Md5.transform(a+b);
    }

    /**
    Creates a "j" token encoded with the key.
    */

    public static String buildJoinedToken(String a,String b,String encKey,String path,String xName)
    {
        // prepare constants

        String encKey16=encKey.substring(0,16);

        // encode the hash of both parts with the full key

        String token=xName+"/"+encodeWithKey(md5OfConcat(a,b)+path,encKey);

        // encode the whole token with the short key

        return "j"+encKey16+encodeWithKey(token,encKey16);
    }

    /**
    Creates a "c" token.
    */

    public static String buildCToken(String mid,String a,String b,String msg)
    {
        String hash=md5OfPair(a,b);
        return "c"+mid+hash+encodeWithKey(msg,a);
    }

    /**
    Creates an "i" token encoded with a random key.
    */

    public static String buildIToken(String msg)
    {
        String key=newRandomHash();
        String enc=encodeWithKey(msg,key);
        return "i"+key+enc;
    }

    /**
    Returns the first character of the string.
    */

    public static String firstChar(String s)
    {
        return s.substring(0,1);
    }

    /**
    Decodes a token from prefixed form using a key.
    */

    public static String decodeFromPrefixed(String key,String token)
    {
          return decodeWithKey(token.substring(1),key);
    }

    /**
    Creates a D token.
    */

    public static String buildDToken(String t1,String t2,String token,String encKey)
    {
        String rv="d"+t1+encKey+"/"+encodeWithKey(token,encKey);
        if(t2!=null)
        {
            rv=rv+"/"+t2;
        }
        return rv;
    }

    /**
    Returns the second character of the string.
    */

    public static String secondChar(String s)
    {
        return s.substring(1,2);
    }

    /**
    Decodes the segment after the first '/' with the key
    taken from the head of the path.
    */

    public static String extractDecodedSegment(String path)
    {
        int n=path.indexOf('/');
        if(n==-1 || n==path.length()-1) return null;
        String token=path.substring(n+1);
        n=token.indexOf('/');
        if(n!=-1) token=token.substring(0,n);
        String encKey=extractPathSegment(path);
        return decodeWithKey(token,encKey);
    }

    /**
    Returns the path from its third character up to the first '/'.
    */

    public static String extractPathSegment(String path)
    {
        int n=path.indexOf('/');
        if(n==-1) return path.substring(2);
        return path.substring(2,n);
    }

    /**
    Returns the rest of the path after the second '/', or null if empty.
    */

    public static String extractTrailingPath(String path)
    {
        int n=path.indexOf('/');
        if(n==-1) return null;
        n=path.indexOf('/',n+1);
        if(n==-1) return null;
        path=path.substring(n+1);
        if(path.length()>0) return path; else return null;
    }
}
