/*
 * Builds two config trees that differ on purpose and prints both, then prints the result of
 * merging them. The second tree overrides the mode attribute, carries its own db text, adds an
 * empty cache child and leaves version out. The printed merge therefore shows how each kind of
 * difference is resolved.
 */
import app.core.xml.config.merge.handlers.NodeMerger;
import app.core.xml.config.merge.model.XmlNode;

/**
 * Merges two small nodes with NodeMerger and prints the result.
 */
public class MergeExample {

    public static void main(String[] args) {
        XmlNode first = new XmlNode("config");
        first.attributes.put("version", "1");
        first.attributes.put("mode", "dev");
        XmlNode db = new XmlNode("db");
        db.text = "localhost";
        first.children.add(db);

        XmlNode second = new XmlNode("config");
        second.attributes.put("mode", "prod");
        XmlNode db2 = new XmlNode("db");
        db2.text = "db.example.org";
        second.children.add(db2);
        second.children.add(new XmlNode("cache"));

        System.out.println("first:  " + first);
        System.out.println("second: " + second);
        // toString serialises each tree recursively as XML.
        System.out.println("merged: " + new NodeMerger().mergeNodes(first, second));
    }
}
