/*
 * Turns text into a digit-coded string and back. The layout is a 3-digit padding count, a 2-digit
 * level, that many filler characters, a body of 3-digit codes each lowered by the key's last
 * digit, and an 8-digit key. encrypt builds this layout and keeps it only if decrypt gives the
 * input back, otherwise it starts again with new random values. decrypt returns null for any input
 * that does not fit the layout. URLDecode is a separate form-decoding helper.
 */
package brio.server;

import java.text.DecimalFormat;
import java.util.Random;

class BrioStringEncryption 
{
		/**
		 * Turns '+' into a space and "%XY" into the character with hex value XY, e.g. "%41" gives
		 * 'A', and copies other characters unchanged. A non-hex digit adds nothing, and a '%'
		 * within the last two positions throws ArrayIndexOutOfBoundsException.
		 */
		public static String URLDecode(String value)
		{
			StringBuffer decodedValue = new StringBuffer();
			if (null != value)
			{				
				char[] valueAsCharArray = new char[value.length()];
				value.getChars(0, valueAsCharArray.length, valueAsCharArray, 0);

				for (int i = 0; i < valueAsCharArray.length; ++i)
				{
					char currentChar = valueAsCharArray[i];
					
					switch (currentChar)
					{
						case '+':
							decodedValue.append(' ');
							break;
						case '%':
							{
								byte convertedValue = 0;
								currentChar = valueAsCharArray[++i];

								if (currentChar >= 'A' && currentChar <= 'F')
								{
									convertedValue += 16 * ((currentChar - 65) + 10);
								}
								else if (currentChar >= 'a' && currentChar <= 'f')
								{
									convertedValue += 16 * ((currentChar - 97) + 10);
								}
								else if (currentChar >= '0' && currentChar <= '9')
								{
									convertedValue += 16 * (currentChar - 48);
								}

								currentChar = valueAsCharArray[++i];

								if (currentChar >= 'A' && currentChar <= 'F')
								{
									convertedValue += (currentChar - 65) + 10;
								}
								else if (currentChar >= 'a' && currentChar <= 'f')
								{
									convertedValue += (currentChar - 97) + 10;
								}
								else if (currentChar >= '0' && currentChar <= '9')
								{
									convertedValue += currentChar - 48;
								}
								decodedValue.append((char)convertedValue);
							}
							break;
						default:
							decodedValue.append(currentChar);
					}
				}
			}
			return decodedValue.toString();
		}

    /**
     * Any parse failure, null input or too-short string raises an exception inside the try, so the
     * method returns null.
     */
    public static String decrypt(String value) 
    {
        try 
        {
            StringBuffer encoded = new StringBuffer(value);
            int 		 enclen = encoded.length();
            char         invalidLenBuf[] = new char[3];

            encoded.getChars(0, 3, invalidLenBuf, 0);
            int invalidlen = Integer.parseInt(new String(invalidLenBuf));
            // Thirteen characters are the 3-digit count, 2-digit level and 8-digit key, so a count
            // larger than what remains cannot be valid.
            if (invalidlen > (encoded.length() - 13))
                return null;
            
            char         levelBuf[]      = new char[2];
            encoded.getChars(3, 5, levelBuf, 0);
            int level = Integer.parseInt(new String(levelBuf));
            if ((level < 1) || (level > 99))
                return null;

            char         keyBuf[]        = new char[8];
            encoded.getChars(enclen - 8, enclen, keyBuf, 0);
            int key     = Integer.parseInt(new String(keyBuf));

            // The body starts after the header and the filler and still includes the key digits,
            // which are shifted too but never read.
            StringBuffer decoded = new StringBuffer(value.substring(5 + invalidlen));
            int          declen  = decoded.length();

            // Undoes the shift encrypt applied, e.g. key 2974 shifts each character back up by 4.
            char tmpchar = (char) (key % 10);
            for (int i = 0; i < declen; i++)
            {
                decoded.setCharAt(i, (char) (decoded.charAt(i) + tmpchar));
            }

            // encrypt built the key as length plus 2968 plus level, so this recovers the number of
            // 3-digit groups; more groups than the body holds means the input is not in this form.
            int    strlen = key - 2968 - level;
            if ((strlen * 3) > declen)
                return null;
            char   getchar[] = new char[3];
            StringBuffer realstr = new StringBuffer();
            for (int i = 0; i < (strlen); i++)
            {
                decoded.getChars(i * 3, (i + 1) * 3, getchar, 0);
                // Example: group "070" with level 5 gives 65, which is 'A'.
                int    ascii = Integer.parseInt(new String(getchar)) - level;
                realstr.append((char) ascii);
            }
            return realstr.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    public static String encrypt(String value) 
    {
        try 
        {
            if (value == null)
                return null;
            if (value.equals(""))
                return "";
            Random r = new Random();
            int	   level;
            {
	            // rawKey lies between -97 and 99, and negatives are flipped, so level falls
	            // between 0 and 99; a level of 0 fails decrypt's range check and the round-trip
	            // test below retries.
	            int    rawKey = r.nextInt() % 99 + 1;
	            level = (rawKey < 0) ? rawKey *= -1 : rawKey;
            }
            int    len = value.length();
            DecimalFormat formatter = new DecimalFormat("###");
            formatter.setMinimumIntegerDigits(3);
            StringBuffer encryStr = new StringBuffer();;
            for (int i = 0; i < len; i++) 
            {
                // Each character code plus the level is written with at least three digits, e.g.
                // 'A' with level 5 gives "070".
                encryStr.append(formatter.format(value.charAt(i) + level));
            }
            int key = len + 2968 + level;

            StringBuffer encoded   = encryStr;
            int    enclen  = encoded.length();

            char tmpchar = (char) (key % 10);
            for (int i = 0; i < enclen; i++) {
                encoded.setCharAt(i, (char) (encoded.charAt(i) - tmpchar));
            }

            int invalidlen = 0;
            if (enclen < 110)
                invalidlen = (20 + 100) - enclen - (r.nextInt() % 10);

            int    i = 0;                       
			{
	            int    enclen1 = encoded.length();
	            while (i < invalidlen) 
	            {
	                // Each pass inserts at most one character per body character; the outer loop
	                // repeats passes until invalidlen characters have been placed at the front.
	                for (int j = 0; ((j < enclen1) && (i < invalidlen)); j++, i++) 
	                {
	                    char ascii;
	                    do 
	                    {
	                        ascii = (char) ((int) 65 + (r.nextInt() % 60));
	                    } while (ascii <= ' ' || ascii == ',' || ascii == '"' || ascii == ',' || ascii == '.');
	                    encoded.insert(0, ascii);
	                }
	            }
			}

            // Prefixes go in reverse order so the string ends up as count, level, filler and body,
            // with the key appended after the body.
            formatter.setMinimumIntegerDigits(2);
            encoded.insert(0, formatter.format(level));
            formatter.setMinimumIntegerDigits(3);
            encoded.insert(0, formatter.format(invalidlen));
            formatter.setMinimumIntegerDigits(8);
            encoded.append(formatter.format(key));

            String  encodedStr=encoded.toString();
            String decodedStr=decrypt(encodedStr);

            // The round trip catches bad random choices such as level 0; a mismatch starts a new
            // attempt recursively.
            if ((decodedStr!=null) && decodedStr.equals(value))
                return encodedStr;
            else
                return encrypt(value);
        }
        catch (Exception e)
        {
            System.out.println(e);
            return null;
        }
    }
}
