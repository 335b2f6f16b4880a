// The string table: texts of /lang by line number, strings built at run time from id 10000 up.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Strings
{
	private static String[] table;
	private static Vector added = new Vector();

	// reads /lang: line n is string n, and the two characters \n stand for a line break
	public static void load() throws IOException
	{
		InputStream in = Strings.class.getResourceAsStream("/lang");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
		in.close();
		String text = new String(out.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\n')
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			else if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n')
			{
				line.append('\n');
				i++;
			}
			else if (c != '\r')
			{
				line.append(c);
			}
		}
		lines.addElement(line.toString());
		String[] t = new String[lines.size()];
		lines.copyInto(t);
		table = t;
	}

	public static String get(int id)
	{
		if (id >= 10000)
		{
			return (String) added.elementAt(id - 10000);
		}
		return table[id];
	}

	public static int add(String s)
	{
		added.addElement(s);
		return 10000 + added.size() - 1;
	}

	// replaces each {key} found in values; other braces stay as they are
	public static String format(String template, Hashtable values)
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int open;
		while ((open = template.indexOf('{', i)) >= 0)
		{
			int close = template.indexOf('}', open);
			if (close < 0)
			{
				break;
			}
			Object value = values.get(template.substring(open + 1, close));
			sb.append(template.substring(i, open));
			if (value == null)
			{
				sb.append('{');
				i = open + 1;
			}
			else
			{
				sb.append(value);
				i = close + 1;
			}
		}
		return sb.append(template.substring(i)).toString();
	}

	// breaks at '\n' and at spaces so each line fits width; a longer word gets a line of its own
	public static String[] wrapLines(String text, Font font, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = "";
			int pos = start;
			while (pos < end)
			{
				int space = text.indexOf(' ', pos);
				if (space < 0 || space > end)
				{
					space = end;
				}
				String word = text.substring(pos, space);
				if (line.length() == 0)
				{
					line = word;
				}
				else if (font.stringWidth(line + ' ' + word) <= width)
				{
					line = line + ' ' + word;
				}
				else
				{
					lines.addElement(line);
					line = word;
				}
				pos = space + 1;
			}
			if (end < text.length() || line.length() > 0)
			{
				lines.addElement(line);
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
