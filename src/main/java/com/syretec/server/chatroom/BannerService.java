/*
 * Holds a replaceable array of banner messages for the "banner" channel and answers each bannerReq
 * packet with a bannerUpdate built from one banner chosen by index. The methods are synchronized
 * on the service, so setBanners can swap the array while requests are reading it. No state is kept
 * per member, so the removal and connection hooks are empty.
 */
package com.syretec.server.chatroom;

import com.syretec.gamesnchat.ChatMessage;
import com.syretec.jj.Packet;

class BannerService extends ServiceBase
{
   private ChatMessage[] banners;

   public BannerService(JjtpServer server)
   {
      super(server, "banner", "banner");
   }

   public void onUserRemoved(Member user)
   {
   }

   public void handleRequest(Packet packet, Member sender)
   {
      if(packet.command.equals("bannerReq")) {
         Packet reply = new Packet("bannerUpdate");
         // The reply is sent only when fillBannerReply returns true, so a null entry in the array
         // means the sender gets nothing.
         if(fillBannerReply(reply, packet.getInteger("index", 0)))
            sender.send(reply);
      }
   }

   public void handleConnectionRequest(Packet packet, ClientConnection sender)
   {
   }

   
   public synchronized void setBanners(ChatMessage[] banners)
   {
      this.banners = banners;
   }

   public synchronized ChatMessage getBanner(int index) {
      // A null array, or an index at or past the end, returns null rather than throwing.
      if(banners == null || index >= banners.length)
         return null;
      return banners[index];
   }
   
   public synchronized int getBannerCount()
   {
      return banners == null ? 0 : banners.length;
   }

   public synchronized boolean fillBannerReply(Packet reply, int index)
   {
      int count = getBannerCount();
      reply.setInteger("count", count);
      // With no banners, the reply holds only count 0 and is still sent.
      if(count == 0)
         return true;
      // Wraps any int, negative ones included, into the range 0 to count-1. For example, with
      // count 3 and index -1: -1 % 3 is -1, plus 3 is 2, and 2 % 3 is 2.
      index = ((index % count) + count) % count;
      reply.setInteger("index", index);
         
      ChatMessage banner = getBanner(index);
      if(banner == null)
         return false;
      // A positive kind sends only a ref number. Otherwise the reply carries either text with
      // style fields or image bytes, plus a link. Note that style goes out as "shadow" and
      // fontSize as "hilight".
      if(banner.kind > 0)
         reply.setInteger("ref", banner.kind);
      else {
         if(banner.text != null) {
            reply.setString("text", banner.text);
            reply.setInteger("color", banner.color);
            reply.setInteger("foreground", banner.foreground);
            reply.setInteger("shadow", banner.style);
            reply.setInteger("hilight", banner.fontSize);
         }
         else { 
               // image
            reply.addBinary("image", banner.data);
         }
         reply.setString("link", banner.sender);
      }
      return true;
   }
}
