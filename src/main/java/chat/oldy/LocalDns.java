/*
 * Builds a DNS reply for one raw query packet. It validates the header and decodes the question
 * name label by label. A or AAAA questions are answered from the classifier when its rules match
 * the name, and otherwise by resolving through the given Android network. The reply echoes the
 * query ID and question, and a malformed header or name raises IOException instead of producing a
 * reply.
 */
package chat.oldy;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

final class LocalDns{
  static byte[] answer(byte[] query,TrafficClassifier classifier,Network network)throws Exception{
    // The query must carry exactly one question (bytes 4-5 equal 0,1) and have the QR bit clear,
    // so response packets are refused. 17 bytes is the 12-byte header, the one-byte root name and
    // four bytes of type and class.
    if(query.length<17||query.length>4096||query[4]!=0||query[5]!=1||(query[2]&0x80)!=0)throw new IOException("Invalid DNS question");
    int i=12;StringBuilder name=new StringBuilder();
    while(true){
      if(i>=query.length)throw new IOException();
      int length=query[i++]&255;
      if(length==0)break;
      // Length bytes above 63 fail here, so compressed names (length byte 0xC0 and up) are
      // rejected and only plain labels pass. 253 caps the dotted text.
      if(length>63||i+length>query.length||name.length()+length>253)throw new IOException();
      if(name.length()>0)name.append('.');
      for(int k=0;k<length;k++){
        int c=query[i++]&255;
        if(!(c>='a'&&c<='z')&&!(c>='A'&&c<='Z')&&!(c>='0'&&c<='9')&&c!='-'&&c!='_')throw new IOException();
        name.append((char)c);
      }
    }
    if(i+4>query.length)throw new IOException();
    int type=(query[i]&255)<<8|(query[i+1]&255),klass=(query[i+2]&255)<<8|(query[i+3]&255);
    // rcode 4 stays for any class other than IN. IN starts at 2 and becomes 0 only if resolution
    // ends without UnknownHostException. Other types end with 0 and no answers.
    List<InetAddress> answers=new ArrayList<>();int rcode=4;
    if(klass==1){rcode=2;
    try{
      if(type==1||type==28){
        if(classifier.rules.matches(name.toString()))answers.add(classifier.address(name.toString(),type==28));
        else{
          if(network==null)throw new UnknownHostException();
          // Keeps only addresses whose family matches the question type, at most 12.
          for(InetAddress a:network.getAllByName(name.toString()))if(((type==28)==(a instanceof Inet6Address))&&answers.size()<12)answers.add(a);
        }
      }
      rcode=0;
    }catch(UnknownHostException e){}}
    ByteArrayOutputStream buffer=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(buffer);
    // 0x8080 sets QR and RA. Bit 0 of query byte 2 is RD, which is moved to bit 8 of the 16-bit
    // flags. writeInt(0) zeroes both the authority and additional counts. The copied question runs
    // from offset 12 through type and class, and each answer after it gets a TTL of 5 seconds.
    out.write(query,0,2);out.writeShort(0x8080|((query[2]&1)<<8)|rcode);out.writeShort(1);out.writeShort(answers.size());out.writeInt(0);out.write(query,12,i-12+4);
    // 0xc00c is a compression pointer back to the name in the question section
    for(InetAddress a:answers){byte[] bytes=a.getAddress();out.writeShort(0xc00c);out.writeShort(type);out.writeShort(1);out.writeInt(5);out.writeShort(bytes.length);out.write(bytes);}
    return buffer.toByteArray();
  }
}
