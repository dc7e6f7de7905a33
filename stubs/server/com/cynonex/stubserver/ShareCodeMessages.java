/*
 * Part of the KTV stand-in server: share codes. A KTV room hands its singers a share code
 * for the records made there (table "roomrecords", seeded from data/roomrecords.tsv, keyed by
 * sharecodeid). D518 gives the customer who sends the code a copy of each of those records in the
 * customers' table "records" (keyed by soundrecordid, with the D508 reply fields as columns), which
 * D508 lists.
 */
package com.cynonex.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShareCodeMessages
{
    private ShareCodeMessages()
    {
    }

    static void install(KtvStubServer server)
    {
        server.handle("D518", (request, reply) -> {
            String customer = request.get("customerid");
            String code = request.get("sharecode");
            if (customer == null || customer.isEmpty() || customer.equals("-1"))
            {
                reply.fail(-1, "请先登录");
                return;
            }
            Map<String, Map<String, String>> records = server.data.load("records");
            List<Map<String, String>> made = new ArrayList<>();
            synchronized (records)
            {
                for (Map<String, String> room : server.data.load("roomrecords").values())
                {
                    if (room.get("sharecode").equalsIgnoreCase(code == null ? "" : code.trim()))
                    {
                        made.add(room);
                    }
                }
                if (made.isEmpty())
                {
                    reply.fail(-1, "分享码无效");
                    return;
                }
                int added = 0;
                for (Map<String, String> room : made)
                {
                    boolean had = records.values().stream().anyMatch(r -> customer.equals(r.get("customerid"))
                            && room.get("sharecodeid").equals(r.get("sharecodeid")));
                    if (!had)
                    {
                        Map<String, String> row = new LinkedHashMap<>(room);
                        String id = server.data.newId(records);
                        row.put("soundrecordid", id);
                        row.put("customerid", customer);
                        records.put(id, row);
                        added++;
                    }
                }
                reply.put("errormessage", "获取到" + added + "首录音");
            }
        });
    }
}
