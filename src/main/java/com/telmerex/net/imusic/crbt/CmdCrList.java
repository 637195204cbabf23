/*
 * Pairs the command id "cr_list" with an empty request and a response holding a play mode, a list
 * of ColorRing entries and a list of RingBox entries.
 */
package com.telmerex.net.imusic.crbt;

import com.telmerex.net.imusic.RequestHeader;
import com.telmerex.net.imusic.ResponseHeader;
import com.telmerex.net.imusic.element.ColorRing;
import com.telmerex.net.imusic.element.RingBox;

import java.util.List;

public class CmdCrList {
    
    public static final String cmdId = "cr_list";
    public Request request = new Request();
    public Response response = new Response();

    public static class Response extends ResponseHeader {
        /**
         * This is an Integer, the same type that CmdCrSetPlaymode sends, so it can be null when no
         * value was filled in.
         */
        public Integer playmode;
        public List<ColorRing> colorRingList;
        public List<RingBox> ringBoxList;
    }

    public static class Request extends RequestHeader {

    }
}
