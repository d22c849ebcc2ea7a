/*
 * Downloads one file over HTTP into a local folder and names it after the text after the URL's
 * last slash. Any file already at that path is deleted first. The stream is then copied in chunks
 * of up to 4096 bytes, and a numbered line is printed for each chunk.
 */
package ru.vallera.pos.fiscalprinter.pirit.update;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class UpdateFirmwareClient {
	
	private static final int SIZE = 4096;

	public static void main(String[] args) throws Exception {
		
		String url = "http://192.168.1.52:8085/FM16_665.4.2.bin";
		
		Path FILE_NAME = Paths.get("D:", "2", StringUtils.substringAfterLast(url, "/"));
		
		FileUtils.deleteQuietly(FILE_NAME.toFile());
        
        int chunks = 0;
        
        try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
             FileOutputStream fileOutputStream = new FileOutputStream(FILE_NAME.toFile())) {
            byte dataBuffer[] = new byte[SIZE];
            int bytesRead;
            // read returns -1 only at end of stream and may return fewer than SIZE bytes, so only
            // bytesRead bytes are written each time.
            while ((bytesRead = in.read(dataBuffer, 0, SIZE)) != -1) {
            	System.out.printf("%03d readed %d bytes%n", ++chunks, bytesRead);
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }
        }
	
	}
	
}
