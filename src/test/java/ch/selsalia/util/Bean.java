package ch.selsalia.util;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The caller's beans that the tests copy, walk, dump and access.
 */
public class Bean {

    String name;
    int count;
    boolean active;
    Date since;
    Bean child;
    Bean parent;
    List<Bean> children = new ArrayList<Bean>();
    Map<String, Bean> byName = new HashMap<String, Bean>();
    List<Date> dates = new ArrayList<Date>();
    /**
     * Copies leave this field null, while ObjectDump still shows the original's value.
     */
    @DeepCopy(skip = true)
    String note;

    public Bean() {
    }

    public Bean(String name) {
        this.name = name;
    }

    /** root -> child kid (whose parent is root), root's list and map hold kid too, a Date in a field and in a list */
    static Bean graph() {
        Bean root = new Bean("root");
        Bean kid = new Bean("kid");
        root.child = kid;
        kid.parent = root;
        root.children.add(kid);
        root.byName.put("k", kid);
        // 43200000 ms is noon on 1970-01-01 and 129600000 ms is noon the next day. Both dates
        // therefore print as those days in any zone less than 12 hours from UTC.
        root.since = new Date(43200000L);
        root.dates.add(new Date(129600000L));
        root.note = "secret";
        return root;
    }

    /**
     * Takes an Integer while the field is an int, so a null argument fails on unboxing.
     */
    public void setCount(Integer count) {
        this.count = count;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "Bean " + name;
    }
}

/** A second class: its label maps onto Bean.name, its tags list is left null by its constructor, its count is no int */
class Item {
    @DeepCopy(targetID = "name")
    String label;
    List<String> tags;
    Map<String, List<Bean>> groups;
    String count;

    /**
     * Private, and reached only by reflection in InvokerTest.
     */
    private void clear() {
        label = null;
    }
}
