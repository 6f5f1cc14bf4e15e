/*
 * Stand-in for JSR-238's ResourceManager, which no registry serves. A bundle is the text file
 * /global/<locale>/<baseName>.res in the suite jar, in UTF-8, one "id=text" line a string, with
 * "\n" for a line break. A missing bundle or string throws ResourceException.
 */
package javax.microedition.global;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class ResourceManager
{
	private final Hashtable strings = new Hashtable();

	private ResourceManager()
	{
	}

	public static ResourceManager getManager(String baseName, String locale)
	{
		// Only this exact locale is read; JSR-238 falls back to parent locales.
		String path = "/global/" + locale + "/" + baseName + ".res";
		InputStream in = ResourceManager.class.getResourceAsStream(path);
		if (in == null)
			throw new ResourceException("no bundle " + path);
		ResourceManager manager = new ResourceManager();
		try
		{
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int ch = reader.read();; ch = reader.read())
			{
				if (ch == '\n' || ch == -1)
				{
					manager.put(line.toString());
					line.setLength(0);
					if (ch == -1)
						break;
				}
				else if (ch != '\r')
					line.append((char) ch);
			}
			reader.close();
		}
		catch (java.io.IOException e)
		{
			throw new ResourceException(path + ": " + e);
		}
		return manager;
	}

	private void put(String line)
	{
		int eq = line.indexOf('=');
		if (line.startsWith("#") || eq < 1)
			return;
		StringBuffer text = new StringBuffer();
		for (int i = eq + 1; i < line.length(); i++)
		{
			boolean lineBreak = line.startsWith("\\n", i);
			text.append(lineBreak ? '\n' : line.charAt(i));
			if (lineBreak)
				i++;
		}
		strings.put(Integer.valueOf(line.substring(0, eq).trim()), text.toString());
	}

	public String getString(int id)
	{
		String s = (String) strings.get(new Integer(id));
		if (s == null)
			throw new ResourceException("no string " + id);
		return s;
	}
}
