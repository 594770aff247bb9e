/*
 * Cleans HTML strings: removes script blocks, anchor tags and image tags, and rewrites image tags
 * to point at a local file path. The class keeps no state, so each method is independent. The
 * tag-walking loops move a cursor with indexOf and reset it after a cut so the scan goes on near
 * it.
 */
package com.meldator.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteWaste
{

    public String DeleteScript1(String metadata)
    {
        System.out
                .println("               "
                        + metadata);
        String laji = "";
        String laji2 = "";
        String result = "";
        // The lazy match stops at the first closing script tag, so each block is matched on its
        // own, and DOTALL lets a block span lines.
        Pattern f1p = Pattern.compile("<script.{1,}?</script>",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // The search runs on a lowercased copy, and its start and end offsets cut the block from
        // the original text below.
        Matcher f1m = f1p.matcher(metadata.toLowerCase());
        laji = metadata;
        result = metadata;

        while (f1m.find())
        {
            System.out.println(1221);
            int jj1 = f1m.start();
            int jj2 = f1m.end();
            System.out
                    .println(String.valueOf(jj1) + "    " + String.valueOf(jj2));

            laji = f1m.group().trim();
            laji = metadata.substring(jj1, jj2);
            System.err.println("laji    " + laji);
            // replace removes every copy of that exact block from the result, not just the matched
            // one.
            result = result.replace(laji, "");
            System.err.println("result  " + result);
        }
        return result;
    }

    public String DeleteScript2(String metadata)
    {
        // Null or blank input gives an empty string instead of an error.
        if (metadata == null || metadata.trim().equals(""))
        {
            return "";
        }

        Tools tools = new Tools();
        metadata = tools.strReplaceREX(metadata,
                "<script.+?</script>|<a.{1,}?>|</a>", "");
        metadata = tools.strReplaceREX(metadata, "<script.+?</script>", "");
        int ix = 0, iy = 0, ii = -1, i = 0;
        while (true)
        {// 删除不含 jt 的 img 标签
            ix = metadata.indexOf("<img src=", ii + 1);
            iy = metadata.indexOf(">", ix + 1);
            ii = ix;
            if (ix < 0 || iy < 0)
            {
                break;
            }
            // A tag survives only if its text up to the closing bracket holds "jt"; otherwise the
            // bracket is included in the cut, and every identical tag goes too.
            if (!metadata.substring(ix, iy).contains("jt"))
            {
                metadata = metadata.replace(metadata.substring(ix, iy + 1), "");
            }
        }
        return metadata;
    }

    public String ReplaceImageName(String metadata, String LocaldiskPath)
    {
        if (metadata != null)
        {
            metadata = metadata.replace("*", "");
        }
        // Example: "/img/a.jpg" gives "a.jpg"; with no slash, lastIndexOf returns -1, so the whole
        // path is used.
        String ImageName = LocaldiskPath.substring(LocaldiskPath
                .lastIndexOf("/") + 1, LocaldiskPath.length());

        // The name goes into the pattern unescaped, so a dot in it matches any character.
        String guanjian = "(?i)<\\s*img[^<>]+" + ImageName.trim() + "[^<>]*>";

        String lastCode = metadata.replaceAll(guanjian, "<img src=\""
                + LocaldiskPath + "\" >+<br />");
        int ix = 0, iy = 0, ii = -1, i = 0;
        while (true)
        {// 保留第一个含本地路径的标签，删除其后重复的
            ix = lastCode.indexOf("<", ii + 1);
            iy = lastCode.indexOf(">", ix + 1);
            ii = ix;
            if (ix < 0 || iy < 0)
            {
                break;
            }
            // Flag i keeps the first tag holding the local path; each later one is cut, and ii =
            // ix - 1 restarts the scan at the cut.
            if (lastCode.substring(ix, iy).contains(LocaldiskPath))
            {
                if (i == 0)
                {
                    i = 1;
                    continue;
                }
                lastCode = lastCode.substring(0, ix) + lastCode.substring(iy + 1);
                ii = ix - 1;
            }
        }

        return lastCode;
    }

    // 替换链接形式的图片标签
    public String ReplaceImageNameLink(String metadata, String LocaldiskPath)
    {
        // Upper-case anchors are lowered so the searches below find them.
        metadata = metadata.replace("<A", "<a").replace("</A>", "</a>");
        String ImageName = LocaldiskPath.substring(LocaldiskPath
                .lastIndexOf("/") + 1, LocaldiskPath.length());
        int iy = 0, ix = 0;
        while (true)
        {
            ix = metadata.indexOf("<a", iy);
            iy = metadata.indexOf("</a>", ix);
            if (ix < 0 || iy < 0)
                break;
            // temp runs from "<a" through "</a>" (four characters); an anchor naming the image is
            // replaced whole by an img tag.
            String temp = metadata.substring(ix, iy + 4);
            if (temp.contains(ImageName))
            {
                metadata = metadata.replace(temp, "<img src=" + LocaldiskPath
                        + " />");
            }
        }

        return metadata;
    }
}
