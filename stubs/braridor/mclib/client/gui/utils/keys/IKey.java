/* Stand-in (a working replacement) for mclib's text keys: a plain string, or a language key translated through
 * assets/<domain>/lang/en_us.lang, the domain being the key's first segment. An untranslated key
 * reads as itself. */
package braridor.mclib.client.gui.utils.keys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public interface IKey
{
    String get();

    static IKey str(String text)
    {
        return () -> text;
    }

    /**
     * Unlike mclib, whose language keys are translated by Minecraft's I18n in the player's chosen
     * language, this stub always reads the en_us file of the key's domain and caches it.
     */
    static IKey lang(String key)
    {
        return () -> Lang.translate(key);
    }

    final class Lang
    {
        private static final Map<String, Map<String, String>> DOMAINS = new HashMap<String, Map<String, String>>();

        static synchronized String translate(String key)
        {
            String domain = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;

            return DOMAINS.computeIfAbsent(domain, Lang::load).getOrDefault(key, key);
        }

        private static Map<String, String> load(String domain)
        {
            Map<String, String> strings = new HashMap<String, String>();
            InputStream stream = IKey.class.getClassLoader().getResourceAsStream("assets/" + domain + "/lang/en_us.lang");

            if (stream == null)
            {
                return strings;
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
            {
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    int equals = line.indexOf('=');

                    if (equals > 0 && !line.startsWith("#"))
                    {
                        strings.put(line.substring(0, equals).trim(), line.substring(equals + 1));
                    }
                }
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }

            return strings;
        }
    }
}
