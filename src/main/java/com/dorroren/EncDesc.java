/*
 * Reversibly scrambles strings by XOR with key bytes, writes the result as signed decimal byte
 * values joined by "|", then wraps it in Base64. descStr undoes these steps in reverse order.
 */
package com.dorroren;

import android.util.Base64;

public class EncDesc {
	public static byte[] encDescBytearray(byte[] org, String key)
	{
		byte[] keyb = key.getBytes();
		byte[] desc = new byte[org.length];

		// Each byte is XORed with every key byte in turn, which equals one XOR with the combined
		// key, so applying the function twice returns the input.
		for(int i=0; i < org.length;i++)
		{
			byte c;
			c = org[i];
			for(int k=0;k<keyb.length;k++)
			{
				c = (byte) (c ^ keyb[k]);
			}
			desc[i] = c;
		}
		return desc;
	}

	public static String encStr(String org)
	{
		String key = "abd"; // key length(n) x (org length) :: 암복호화 한키가 사용됨
		byte[] desc  = encDescBytearray(org.getBytes(), key);

		StringBuffer sb = new StringBuffer();
		for(int i=0;i<desc.length;i++)
		{
			if(i != 0)
			{
				sb.append("|");
			}
			sb.append(String.valueOf((int)desc[i]));
		}
		return Base64.encodeToString(sb.toString().getBytes(),Base64.NO_WRAP);
	}

	public static String descStr(String org)
	{
		byte[] rc = Base64.decode(org,Base64.NO_WRAP);
		String key = "abd";
		String[] decs = new String(rc).split("\\|");
		byte[] desc = new byte[decs.length];
		for(int i=0;i<decs.length;i++)
		{
			desc[i] = (byte)Integer.parseInt(decs[i]);
		}
		desc = encDescBytearray(desc, key);
		return new String(desc);
	}
}
