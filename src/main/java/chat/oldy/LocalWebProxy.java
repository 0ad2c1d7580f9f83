package chat.oldy;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LocalWebProxy implements Closeable{
  final LocalTunnelService service;final ServerSocket listener;
  /**
   * A value of 0 lets the system pick a free port.
   */
  static volatile int browserPort;
  final String password=UUID.randomUUID().toString()+UUID.randomUUID(),realm="oldi-"+UUID.randomUUID();
  final Set<Closeable> clients=ConcurrentHashMap.newKeySet();
  /**
   * Limits concurrent clients to 48.
   */
  final Semaphore slots=new Semaphore(48);
  /**
   * With no queue, execute rejects once 100 threads are busy. Each relayed client uses two threads
   * and the accept loop uses one.
   */
  final ExecutorService workers=new ThreadPoolExecutor(0,100,30,TimeUnit.SECONDS,new SynchronousQueue<>());
  volatile boolean closed;volatile long connections,received,transmitted,rejected;volatile String lastError="",lastDeniedHost="";
  /**
   * The 1 s accept timeout lets the loop see closed. A binding failure closes the socket before
   * rethrowing.
   */
  LocalWebProxy(LocalTunnelService owner)throws Exception{service=owner;listener=new ServerSocket();try{listener.setReuseAddress(true);listener.bind(new InetSocketAddress("127.0.0.1",browserPort),32);listener.setSoTimeout(1000);}catch(Exception e){listener.close();throw e;}workers.execute(this::accept);}
  int port(){return listener.getLocalPort();}
  void accept(){
    while(!closed){
      try{
        Socket client=listener.accept();
        // Non-loopback peers and clients beyond the 48 slots are closed at once.
        if(!client.getInetAddress().isLoopbackAddress()||!slots.tryAcquire()){client.close();continue;}
        clients.add(client);
        try{workers.execute(()->{try{connect(client);}catch(Exception e){lastError=MediaService.connectionError(e);rejected++;}finally{discard(client);slots.release();}});}
        catch(RejectedExecutionException ignored){discard(client);slots.release();}
      }catch(SocketTimeoutException ignored){}catch(Exception ignored){if(!closed)service.relayFailed();return;}
    }
  }
  // reads up to the blank line that ends the request header
  String header(InputStream input)throws IOException{ByteArrayOutputStream value=new ByteArrayOutputStream();int state=0;while(value.size()<12*1024){int c=input.read();if(c<0)throw new EOFException();value.write(c);state=(state<<8)|c;if(state==0x0d0a0d0a)return value.toString("US-ASCII");}throw new IOException("HEADER_SIZE");}
  /**
   * Every status reply has no body and asks the client to close.
   */
  void response(Socket client,String status,String extra)throws IOException{client.getOutputStream().write(("HTTP/1.1 "+status+"\r\n"+extra+"Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));client.getOutputStream().flush();}
  void connect(Socket client)throws Exception{
    // The 8 s timeout bounds how long a client may take to send its header.
    client.setSoTimeout(8000);String[] lines=header(client.getInputStream()).split("\r\n");String supplied="";
    for(String line:lines){int p=line.indexOf(':');if(p>0&&line.substring(0,p).equalsIgnoreCase("Proxy-Authorization"))supplied=line.substring(p+1).trim();}
    String expected="Basic "+Base64.getEncoder().encodeToString((("oldi:"+password).getBytes(StandardCharsets.US_ASCII)));
    // MessageDigest.isEqual does not stop at the first differing byte. A missing header compares
    // as empty and gets 407.
    if(!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),supplied.getBytes(StandardCharsets.US_ASCII))){rejected++;response(client,"407 Proxy Authentication Required","Proxy-Authenticate: Basic realm=\""+realm+"\"\r\n");return;}
    String[] request=lines[0].split(" ");if(request.length!=3||!request[0].equals("CONNECT")||!request[1].matches("[a-zA-Z0-9.-]{1,253}:443")||!request[2].matches("HTTP/1\\.[01]")){response(client,"400 Bad Request","");return;}
    // Drops the 4-character ":443" suffix.
    String host=request[1].substring(0,request[1].length()-4).toLowerCase(Locale.ROOT);if(host.contains("..")||!YouTubeDomainRules.allowed(host)){lastDeniedHost=host;rejected++;response(client,"403 Forbidden","");return;}
    // If the service invalidated while dialing, the new pipe is closed and the request fails as
    // NO_NETWORK. Only failures on the current generation reach transportFailed.
    int generation=service.generation;Network route=service.network;MediaService.Pipe remote;try{if(route==null)throw new IOException("NO_NETWORK");remote=MediaService.connect(service,route,host);if(generation!=service.generation){remote.close();throw new IOException("NO_NETWORK");}}catch(Exception error){if(generation==service.generation)service.transportFailed(MediaService.connectionError(error));throw error;}
    clients.add(remote);synchronized(this){connections++;}
    // After 200 the idle timeout rises to 120 s. Download runs on another worker that closes both
    // ends, and upload runs here. If that task is rejected, finally still closes remote.
    try{client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));client.getOutputStream().flush();client.setSoTimeout(120000);
      workers.execute(()->{try{pipe(remote.getInputStream(),client.getOutputStream(),false);}catch(Exception ignored){}finally{discard(client);discard(remote);}});
      pipe(client.getInputStream(),remote.getOutputStream(),true);
    }finally{discard(remote);}
  }
  /**
   * Counters are updated under the lock because each direction runs on its own thread.
   */
  void pipe(InputStream input,OutputStream output,boolean upload)throws IOException{byte[] buffer=new byte[32768];int n;while((n=input.read(buffer))!=-1){output.write(buffer,0,n);synchronized(this){if(upload)transmitted+=n;else received+=n;}}}
  void discard(Closeable socket){clients.remove(socket);try{socket.close();}catch(Exception ignored){}}
  void disconnectClients(){for(Closeable client:clients)discard(client);}
  /**
   * Closing the listener makes the blocked accept throw. closed is set first, so that error is not
   * reported as a failure.
   */
  @Override public void close(){closed=true;try{listener.close();}catch(Exception ignored){}for(Closeable client:clients)discard(client);workers.shutdownNow();}
}
