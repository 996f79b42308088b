/*
 * Static helpers for network and XML work, each turning failures into a plain return value instead
 * of an exception. ReadTextUrl gives the page text or a fixed "Couldnt..." message, parseXml gives
 * a DOM or null, and getRemoteImage gives a decoded bitmap or null. getValue and getElementValue
 * give the text of the first matching element's first child, or an empty string. Callers detect
 * errors by these values, for example with a startsWith("Couldnt") check.
 */
package com.calviza.wwemagazine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utils {
    static String ReadTextUrl(String _url) {
        InputStream is = null;
        // The error message is the default and is replaced only after the whole body has been
        // read, so any exception returns it.
        String resp="Couldnt load the data,check your connection";
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpGet httppost = new HttpGet(_url);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity ht = response.getEntity();

            // The whole entity is buffered in memory before it is read.
            BufferedHttpEntity buf = new BufferedHttpEntity(ht);

            is = buf.getContent();

            // InputStreamReader uses the platform default charset, not one named by the response.
            BufferedReader r = new BufferedReader(new InputStreamReader(is));

            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                // readLine drops line endings, and each line gets "\n" back, so a non-empty result
                // ends with a newline.
                total.append(line + "\n");
            }
            resp = total.toString();
            r.close();
        } catch (ClientProtocolException cpe) {
		}
        catch (IOException ioe) {
        }
        catch (Exception e) {
		}
        finally {
            // Shuts down the client's connections whether or not the read succeeded.
            httpclient.getConnectionManager().shutdown();
        }

        return resp;
    }
    /**
     * Returns only the first child's value; text split into several nodes gives its first piece,
     * an element child gives null, and a null node or a node without children gives "".
     */
    public static final String getElementValue( Node elem ) {
        Node kid;
        if( elem != null){
            if (elem.hasChildNodes()){
                kid = elem.getFirstChild();
                if( kid != null ){
                    return kid.getNodeValue();
                }
            }
        }
        return "";
    }
    
    /**
     * Searches all descendants, not just direct children, and takes the first match in document
     * order; a missing tag makes item(0) null and so gives "".
     */
    public static String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return Utils.getElementValue(n.item(0));
    }
    
    /**
     * Returns null on any configuration or parse error, including empty or malformed input.
     */
    public static Document parseXml(String _xml)
    {
        DocumentBuilderFactory _dbf=null;
        Document doc = null;
        _dbf = DocumentBuilderFactory.newInstance();
        // Keep external entities out of the parsed feed where the parser supports it
        try {
            // Each feature is set in its own try, so a parser that rejects one still gets the
            // other.
            _dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
        }
        try {
            _dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
        }
        try {
             DocumentBuilder _db = _dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(_xml));
            doc = _db.parse(is);

        } catch (Exception e) {
        }

        return doc;
    }
    
    public static Bitmap getRemoteImage(final URL aURL) {

    	    try 
    	    {
    	    		
    	    		final HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
    	    		conn.setRequestMethod("GET");
    	    		// setDoOutput is applied only on API level 10 and below.
    	    		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ) {
    	    		    conn.setDoOutput(true);
    	    		}
    	    		conn.connect();
    	    		
    	    		final BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
    	            // decodeStream returns null for data it cannot decode.
    	            final Bitmap bitmap = BitmapFactory.decodeStream(bis);
    	            bis.close();

    	            return bitmap;

    	    } catch (IOException e) 
    	    {
    	        e.printStackTrace();
    	    }
    	    catch (Exception e1) {
                e1.printStackTrace();
            }
    	    return null;

    	}

}
