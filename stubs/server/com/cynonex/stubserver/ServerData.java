/*
 * Part of the KTV stand-in server: its state, as named tables of rows (column → value) keyed by
 * an id. A table may be seeded from stubs/server/data/<name>.tsv: a header line naming the columns
 * (the first is the key), then one row a line, tab-separated.
 */
package com.cynonex.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServerData
{
    /** The folder of the seed files, relative to the project root (the tests' working folder). */
    public static final Path DATA_DIR = Paths.get("stubs", "server", "data");

    private final Map<String, Map<String, Map<String, String>>> tables = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    /** The table of that name, in insertion order; created empty on first use. */
    public Map<String, Map<String, String>> table(String name)
    {
        return tables.computeIfAbsent(name, n -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Fills the table from its seed file, once. */
    public Map<String, Map<String, String>> load(String name) throws IOException
    {
        Map<String, Map<String, String>> table = table(name);
        if (table.isEmpty())
        {
            List<String> lines = Files.readAllLines(DATA_DIR.resolve(name + ".tsv"), StandardCharsets.UTF_8);
            String[] columns = lines.get(0).split("\t");
            for (String line : lines.subList(1, lines.size()))
            {
                if (line.isBlank())
                {
                    continue;
                }
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++)
                {
                    row.put(columns[i], i < cells.length ? cells[i] : "");
                }
                table.put(cells[0], row);
            }
        }
        return table;
    }

    /** A new id that no row of the table holds (seeded rows included). */
    public String newId(Map<String, Map<String, String>> table)
    {
        String id;
        do
        {
            id = String.valueOf(nextId.incrementAndGet());
        }
        while (table.containsKey(id));
        return id;
    }
}
