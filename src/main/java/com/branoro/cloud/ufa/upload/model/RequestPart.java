/*
 * Describes one part of a file by number, size, SHA-1 text and byte offset. getPost turns a part
 * list into maps in list order, each holding only partSize and partSha1.
 */
package com.branoro.cloud.ufa.upload.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RequestPart {
    public Integer partNumber;
    public Integer partSize;
    public String partSha1;
    public Long offset;


    public static List<Map<String,Object>> getPost(List<RequestPart> list){

        List<Map<String,Object>> re = new LinkedList<Map<String, Object>>();

        for (RequestPart requestPart:list){

            re.add(requestPart.toMap());
        }
        return re;
    }

    public Map<String ,Object> toMap(){
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("partSize",partSize);
        map.put("partSha1",partSha1);
        return map;
    }

    /**
     * Two parts are equal when both number and size match, with null matching null; partSha1 and
     * offset are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof RequestPart){

            RequestPart rr = (RequestPart)o;

            if(Objects.equals(rr.partNumber, this.partNumber) && Objects.equals(rr.partSize, this.partSize)){
                return true;
            }

        }
        return false;
    }
}
