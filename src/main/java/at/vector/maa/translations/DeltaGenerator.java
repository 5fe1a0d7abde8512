/*
 * Builds, per translation language, a list of base string resource lines that still need
 * translating. generateDelta reads the base strings.xml and each language's strings.xml, turns
 * each into a key-to-line map with extractKeyValues, and compares them in generateDeltas.
 * saveDeltas then writes one UTF-16 file per language under opentranslations/. All paths are
 * relative to the working directory.
 */
package at.vector.maa.translations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

public class DeltaGenerator {
	/**
	 * Run from the project root, where res/ lies.
	 */
	public static void main(String[] args)
	{
		new DeltaGenerator().generateDelta();
	}
	

	public void generateDelta()
	{
		// If a file cannot be read, readFile prints the error and returns what it read so far. A
		// missing base file therefore yields an empty map and empty delta files.
		String baseStringFile = readFile("res/values/strings.xml");
		TreeMap<String, String> translations = findTranslations();
		TreeMap<String, String> keyValues = extractKeyValues(baseStringFile);
		TreeMap<String, String> deltas = generateDeltas(translations,keyValues);
		
		saveDeltas(deltas);
		
	}
	
	private void saveDeltas(TreeMap<String, String> deltas) {
		
		String basePath = "opentranslations/";
		// Creates the output folder if it is absent; existing delta files with the same names are
		// overwritten.
		new File(basePath).mkdirs();
		Iterator<Entry<String, String>> i = deltas.entrySet().iterator();
		while(i.hasNext())
		{
			Entry<String,String> aDelta = i.next();
			// Entries come in TreeMap order, so languages are written alphabetically. A language
			// with nothing left to translate still gets an empty file, e.g.
			// opentranslations/strings-de.xml.
			writeFile(basePath+"strings-"+aDelta.getKey()+".xml",aDelta.getValue());		
		}
	}

	private void writeFile(String path,String content)
	{
        File file = new File(path);

        FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);


			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos,"UTF-16"));
	        bw.write(content);
	        // The writer must be flushed before fos is closed, because closing only the underlying
	        // stream would drop text still buffered in bw. With "UTF-16", Java also writes a
	        // byte-order mark at the start.
	        bw.flush();
	        fos.close();	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private TreeMap<String, String> generateDeltas(TreeMap<String, String> translations, TreeMap<String, String> keyValues) {
		
		TreeMap<String,String> deltas = new TreeMap<String,String>();

		Iterator<Entry<String, String>> it = translations.entrySet().iterator();
		while(it.hasNext())
		{
			StringBuilder requiredToTranslate = new StringBuilder();
			Entry<String,String> aTranslation = it.next();
			String foreignContent = aTranslation.getValue();
			TreeMap<String,String> foreignEntry = extractKeyValues(foreignContent);

			// Every base key is checked against this language, and matching uses exact,
			// case-sensitive key equality. A key counts as done only when the foreign file has it
			// and its line passes the ">!" test below.
			Iterator<Entry<String, String>> i = keyValues.entrySet().iterator();
			while(i.hasNext())
			{
				boolean bForeignKeyValueFound = false;
				Entry<String,String> aEntry = i.next();
				
				Iterator<Entry<String, String>> ii = foreignEntry.entrySet().iterator();
				while(ii.hasNext())
				{
					Entry<String,String> aFT = ii.next();
					if(aFT.getKey().equals(aEntry.getKey()))
					{
						bForeignKeyValueFound = true;
						// values containing ">!" still need a translation
						if(aFT.getValue().indexOf(">!") >= 0)
						{
							bForeignKeyValueFound = false;
						}
						break;
					}
				}
				
				if(!bForeignKeyValueFound)
				{
					// The whole base line is copied, each ended with CRLF, so the delta reads like
					// a strings.xml fragment.
					requiredToTranslate.append(aEntry.getValue());
					requiredToTranslate.append("\r\n");						
				}
			}
			
			deltas.put(aTranslation.getKey(), requiredToTranslate.toString());
		}
		
		return deltas;
	}

	private String readFile(String path)
	{
        StringBuilder sb = new StringBuilder();
		File baseFile = new File(path);
		FileReader fis;
		try {
			fis = new FileReader(baseFile);

	        BufferedReader br = new BufferedReader(fis);

	        String line;
	        while ((line = br.readLine()) != null) {
	            sb.append(line);
	            // Line endings are normalised to "\n", which extractKeyValues later splits on.
	            // FileReader decodes with the platform default charset.
	            sb.append("\n");
	        }
	        fis.close();		
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();	
	}

	public TreeMap<String, String> extractKeyValues(String content)
	{
		TreeMap<String,String> map = new TreeMap<String,String>();
		
		String[] lines = content.split("\n");
		for(String line : lines)
		{
			// Any line containing "string" together with name= is taken, string-array lines
			// included, and the whole line is stored as the value. For a string element spread
			// over several lines, only its first line is kept.
			if(line.indexOf("string") >= 0)
			{
				int startIndex = line.indexOf("name=");
				if(startIndex >= 0)
				{
					// Six is the length of name=" so the index lands after the opening quote. For
					// <string name="ok">OK</string> the key becomes "ok". A later line with the
					// same key replaces the earlier one.
					startIndex += 6;
					int endIndex = line.indexOf("\"",startIndex);
					String key = line.substring(startIndex,endIndex);
					map.put(key,line);
				}
			}
		}
	
		return map;
	}
	
	private TreeMap<String,String> findTranslations()
	{
		TreeMap<String,String> translations = new TreeMap<String,String>();
		
		// A language whose folder or file is missing still gets an entry with empty content, so
		// every base string is reported for it.
		String languages[] = new String[]{"de","fr","hr","hu","pl","si","sr"};
		
		String basePath = "res/values-";
		for(String language : languages)
		{
			String path = basePath+language;
			String content = readFile(path + "/strings.xml");
			translations.put(language, content);	
		}
		
		return translations;
	}


}
