/*
 * Loads a whole file into an in-memory byte buffer so callers can take it as bytes or as text.
 * loadFile must run first, directly or through the path constructor, because only it creates the
 * buffer that toByteArray and toString read.
 */
package com.ralbefen.ASE.agent.fileagent;

import com.ralbefen.common.io.IOUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileAgent {
	ByteArrayOutputStream out;

	public FileAgent() {
	}

	public FileAgent(String path) throws java.io.IOException, Exception {
    try{
      loadFile(path);
    }catch(IOException ie){
    throw new IOException("파일을 읽는 도중 에러가 발생하였습니다. : "+ie.getMessage());
    }catch(Exception e)
    {
      throw e;
    }
	}

  BufferedInputStream in =null;

	public void loadFile(String path) throws java.io.IOException, Exception {
		try{
			File fid = new File(path);

			if(fid.exists())
			{
				in = new BufferedInputStream(new FileInputStream(path));
				out = new ByteArrayOutputStream();

				byte[] buf = new byte[1024];
				int count = 0;
				// count starts at 0, so the first pass writes nothing. The loop ends when read
				// returns -1 at end of file.
				while (count != -1) {
					out.write(buf, 0, count);
					count = in.read(buf);
				}
				IOUtil.closeQuietly(in);
			}else
			{
				throw new Exception(path+"파일이 존재하지 않습니다.");	
			}
		}catch(IOException ie)
      {
        throw new IOException("파일을 읽는 도중 에러가 발생하였습니다. : "+ie.getMessage());
      }catch(Exception e)
      {
        throw e;
      }
	}
	
	public byte[] toByteArray() {
    	return out.toByteArray();
    }

  public String toString()
  {
    // Decodes the buffered bytes with the platform default charset.
    return out.toString();
  }
  
	public void close() {
  	IOUtil.closeQuietly(in);
    in = null;
    
	}
}
