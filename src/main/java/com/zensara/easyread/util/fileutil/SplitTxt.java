/*
 * Splits a text file into numbered chunk files 1.txt, 2.txt and so on under savePath, then writes
 * index.txt listing their paths in order. A new chunk starts once the current one holds more than
 * 8192 characters, or when a short line looks like a heading according to needSplit. If index.txt
 * already exists, later calls return at once.
 */
package com.zensara.easyread.util.fileutil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SplitTxt {

	public static void splitTxt(String txtFileName, String txtFilePath, String savePath) {
		// index.txt is written only after every chunk, so its presence marks a finished split.
		String indexFile = savePath + "/index.txt";
		if (FileUtil.fileExist(indexFile))
			return;
		File saveFileDir = new File(savePath);
		if (!saveFileDir.exists()) {
			saveFileDir.mkdir();
		}
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(txtFilePath));
			if (reader.ready()) {
				List<String> dstFileNames = new ArrayList<String>();
				int indexFileNum = 1;
				String dstFileName = savePath + "/" + indexFileNum + ".txt";
				BufferedWriter writer = new BufferedWriter(new FileWriter(dstFileName));
				dstFileNames.add(dstFileName);
				int readSize = 0;
				while (true) {
					try {
						String line = reader.readLine();
						// Empty lines are dropped rather than copied.
						if (line != null && line.length() > 0) {
							// The readSize > 0 test keeps a heading on a chunk's first line from
							// leaving an empty chunk; for example, a heading that arrives after
							// 100 characters closes the chunk and starts the next one.
							if (readSize > 0 && (readSize > 8 * 1024 || needSplit(line))) {
								readSize = 0;
								writer.flush();
								writer.close();
								indexFileNum++;
								dstFileName = savePath + "/" + indexFileNum + ".txt";
								writer = new BufferedWriter(new FileWriter(dstFileName));
								dstFileNames.add(dstFileName);
							}
							readSize += line.length();
							writer.write(line, 0, line.length());
							writer.write("\n", 0, 1);
						}
						if (line == null)
							break;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
				writer.flush();
				writer.close();
				reader.close();
				writer = new BufferedWriter(new FileWriter(indexFile));
				for (int i = 0; i < dstFileNames.size(); i++) {
					String fileName = dstFileNames.get(i);
					writer.write(fileName, 0, fileName.length());
					writer.write("\n", 0, 1);
				}
				writer.flush();
				writer.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static boolean needSplit(String line) {
		boolean result = false;
		if (line.length() <= 64) {
			int pos =  line.indexOf("第");
			if (pos == 0) {
				if (containChapter(line, "章") || containChapter(line, "节") || containChapter(line, "部")) {
					result = true;
				}
			}
		}
		return result;
	}
	
	private static boolean containChapter(String line, String key) {
		int pos = line.indexOf(key);
		// Accepts the key only at index 2 to 5; for example, "第十二章" has 章 at index 3.
		return pos >= 2 && pos < 6;
	}
}
