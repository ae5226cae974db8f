package com.ralbefen.ASE.agent.fileagent;

import com.ralbefen.common.io.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a file byte for byte next to itself. All work runs in the constructor, and any failure is
 * only logged, never thrown.
 */
public class FileSaver {

    private static final Logger logger = LoggerFactory.getLogger(FileSaver.class);

	private PrintStream ps;
	/** BufferedOutputStream */
    private BufferedOutputStream out;
	/** FileOutputStream */
    private FileOutputStream fos;

    /**
     * 파일을 읽어 이름에 "_out"을 붙인 파일로 복사한다
     * @param path 원본 파일 path
     */
    public FileSaver(String path) {
    	try{
	        logger.info("in name : "+path);
	        File fin = new File(path);
	        logger.info("fin.length : "+fin.length());
	        // The split is at the first dot of the file's own name, so "/d.x/a.txt" becomes
	        // "/d.x/a_out.txt". A name without a dot makes substring throw, which is caught below.
	        int dot = path.indexOf(".", path.lastIndexOf(File.separator) + 1);
	        File fout = new File(path.substring(0,dot) + "_out."+
	            path.substring(dot+1));

	        logger.info("out name : "+fout.toString());
	        if (!fin.exists()) {
	        	throw new Exception(path+"파일이 존재하지 않습니다.");
	        } else {
	            BufferedInputStream in = new BufferedInputStream(new FileInputStream(fin));
	            try {
	            out = new BufferedOutputStream(new FileOutputStream(fout));

	            byte buf[] = new byte[1024];
	            int count = 0;
	            while (count != -1) {
                    // count starts at 0, so the first pass writes nothing. A -1 from read ends the
                    // loop before any write.
                    out.write(buf, 0, count);

	                count = in.read(buf);
	            }

	            } finally {
	            IOUtil.closeQuietly(out);

	            IOUtil.closeQuietly(in);
	            }
	            logger.info("fout.length : "+fout.length());

	        }
    	}catch(Exception e){
        	logger.error("",e);
        }
    }
}
