/*
 * Downloads the resource at a URL over HTTP GET into a local file and reports the outcome as an
 * integer code rather than throwing. The single static method parses the URL, builds a client with
 * 10-second connect and read timeouts, and runs the request. Only on status 200 does it stream the
 * body into the file in 600-byte chunks. Failures are reported only through the returned code and
 * the tagged debug log, so 0 means the whole body was written and both streams were closed.
 */
package com.galsaza.utils.FirmwareUpdateWithApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import com.galsaza.action.log.AppLogger;

/**
 * 下载类
 */
public class FirmwareDownloader {
    /**
     * Tag attached to every debug log line from this class so the download steps can be filtered
     * together.
     */
    static String logTag = "ACMEAUDIO-UI firmware";
    
    /**
     * Result codes: 0 success, 1 I/O failure while requesting or opening the body, 2 HTTP protocol
     * error, 3 target file or output stream could not be created, 4 malformed URL, 5 failure while
     * copying bytes, 6 any status other than 200, 7 connect timeout. SavePATH is opened for
     * overwrite, so an existing file loses its old content.
     */
    public static int downloadFile(String SavePATH, String url, FirmwareUpdateCallback FC) {
        
        int resultCode = 0;
        URI fileUri;
        
        try {
            AppLogger.DebugLog.logTagged(logTag, "文件URL创建成功：" + url + "---SavePATH："+ SavePATH);
            // A URL with illegal characters, such as an unencoded space, throws here and yields
            // code 4 before any network work.
            fileUri = new URI(url);
        } catch (URISyntaxException e) {
            AppLogger.DebugLog.logTagged(logTag, "文件URL创建失败");

            e.printStackTrace();
            return 4;
        }
        
        StringBuilder sb=new StringBuilder();
        sb.append("--m\r\n");
        sb.append("Content-Type: application/octet-stream\r\n\r\n");
        String mheader=sb.toString();
        AppLogger.DebugLog.logTagged(logTag, "创建mheader");

        mheader.getBytes();
        
        HttpGet httpRequestBase = new HttpGet(fileUri);
        AppLogger.DebugLog.logTagged(logTag, "新建httpRequestBase");
        
        BasicHttpParams httpParams = new BasicHttpParams();
        AppLogger.DebugLog.logTagged(logTag, "新建httpParams");

        // 连接Socket超时时间与读取数据超时时间，单位毫秒
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        AppLogger.DebugLog.logTagged(logTag, "HttpConnectionParams设置完成");

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        AppLogger.DebugLog.logTagged(logTag, "新建httpClient");

        HttpResponse response = null;
        // ClientProtocolException and ConnectTimeoutException are both IOException subclasses, so
        // their clauses must stay ahead of the IOException clause; a read timeout while awaiting
        // the response headers still lands in code 1.
        try {
            response = httpClient.execute(httpRequestBase);

        } catch (ClientProtocolException e) {
            AppLogger.DebugLog.logTagged(logTag, "response获取异常");

            e.printStackTrace();
            resultCode = 2;
            return resultCode;

        } catch (ConnectTimeoutException ce) {
            AppLogger.DebugLog.logTagged(logTag, "response获取异常");

            ce.printStackTrace();
            resultCode = 7;
            return resultCode;
            
        } catch (IOException e) {
            AppLogger.DebugLog.logTagged(logTag, "response获取异常");
            
            e.printStackTrace();
            resultCode = 1;
            return resultCode;
        }
        
        AppLogger.DebugLog.logTagged(logTag, "从httpClient获取response成功");

        int resCode = response.getStatusLine().getStatusCode();
        AppLogger.DebugLog.logTagged(logTag, "response的resultCode："+resCode);
        
        // Any final status other than 200, such as 404 or 206, ends with code 6 and leaves the
        // target file untouched.
        if(resCode != 200 ) {
            AppLogger.DebugLog.logTagged(logTag, "resultCode不是200");

            resultCode = 6;
            
        } else {
            AppLogger.DebugLog.logTagged(logTag, "resultCode为200，准备新建文件");
            
            InputStream is = null;
            try {
                is = response.getEntity().getContent();
                
            } catch (IllegalStateException e) {
                AppLogger.DebugLog.logTagged(logTag, "InputStream创建异常");

                e.printStackTrace();
                resultCode = 1;
                return resultCode;
            } catch (IOException e) {
                AppLogger.DebugLog.logTagged(logTag, "InputStream创建异常");

                e.printStackTrace();
                resultCode = 1;
                return resultCode;
            }
            
            AppLogger.DebugLog.logTagged(logTag, "从response获取到InputStream");

            response.getEntity().getContentLength();

            File f = null;
            try {
                // createNewFile throws IOException when the parent directory is missing, which
                // maps to code 3; an existing file is kept here and then truncated by the
                // FileOutputStream below.
                f = new File(SavePATH);
                if(!f.exists()) {
                    f.createNewFile();
                }
            } catch (IOException e1) {
                AppLogger.DebugLog.logTagged(logTag, "文件创建异常");

                e1.printStackTrace();
                // The response stream is already open, so it is closed before returning; a failure
                // to close is ignored so that code 3 stands.
                try { is.close(); } catch (IOException e) { }
                resultCode = 3;
                return resultCode;
            }
            
            AppLogger.DebugLog.logTagged(logTag, "新建文件成功");

            OutputStream os = null;
            try {
                os = new FileOutputStream(f);
            } catch (FileNotFoundException e1) {
                AppLogger.DebugLog.logTagged(logTag, "outputStream创建异常");
                
                e1.printStackTrace();
                try { is.close(); } catch (IOException e) { }
                resultCode = 3;
                return resultCode;
            }
            AppLogger.DebugLog.logTagged(logTag, "OutputStream建立成功");

            // Copies in 600-byte chunks until read reports end of stream with -1; for a 1500-byte
            // body the reads return 600, 600, 300, then -1. A read stalled beyond the 10-second
            // socket timeout throws and yields code 5.
            byte[] store = new byte[600];
            int len = 0;
            try {
                len = is.read(store,0,600);
                AppLogger.DebugLog.logTagged(logTag, "开始写入数据");
                
                while (len > 0) {
                    os.write(store, 0, len);
                    os.flush();
                    
                    len = is.read(store,0,600);
                    AppLogger.DebugLog.logTagged(logTag, "当前数据长度："+len);
                }
                
                is.close();
                os.close();
                AppLogger.DebugLog.logTagged(logTag, "写入数据完成，流关闭");

            } catch (IOException e2) {
                AppLogger.DebugLog.logTagged(logTag, "写入数据异常");
                
                e2.printStackTrace();
                try { is.close(); } catch (IOException e) { }
                try { os.close(); } catch (IOException e) { }
                resultCode = 5;
                return resultCode;
            } 
            
        }
        
        return resultCode;
        
    }
    
}
