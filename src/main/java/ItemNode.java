/**
 * A doubly linked list of items. A list is a head node whose next is the first item; the head
 * itself holds no item.
 */
public final class ItemNode {

   int id;
   int type;
   int amount;
   int value;
   int extra;
   int cooldown;
   ItemNode next;
   ItemNode prev;

   // Adds to the amount of the node with that id, else appends a new node.
   static void add(ItemNode head, int id, int type, int amount, int value, int extra) {
      // A duplicate id only adds to the amount, and the type, value and extra given are then
      // ignored.
      ItemNode node = head.getItem(id);
      if(node != null) {
         node.amount += amount;
         return;
      }

      ItemNode last = head;
      while(last.next != null) {
         last = last.next;
      }

      node = new ItemNode();
      node.id = id;
      node.type = type;
      node.amount = amount;
      node.value = value;
      node.extra = extra;
      // The first item has no prev: walking back past it leaves null, as past the last.
      node.prev = last == head ? null : last;
      last.next = node;
   }

   // Finds the node with that id after this one, or null.
   final ItemNode getItem(int id) {
      for(ItemNode node = this.next; node != null; node = node.next) {
         if(node.id == id) {
            return node;
         }
      }

      return null;
   }

   // The nodes after this head.
   final int count() {
      // An empty list gives 0; calling length on the head would count the head itself.
      return this.next == null ? 0 : this.next.length();
   }

   // This node and those after it.
   final int length() {
      int n = 0;
      for(ItemNode node = this; node != null; node = node.next) {
         ++n;
      }

      return n;
   }

   // Unlinks the nodes after the head.
   final void clear() {
      ItemNode node = this.next;
      this.next = null;
      // Each node's own links are cut as well, so a node kept elsewhere no longer leads into the
      // rest of the list.
      while(node != null) {
         ItemNode following = node.next;
         node.prev = null;
         node.next = null;
         node = following;
      }
   }

   // Unlinks the head itself.
   final void releaseNodes() {
      // Nodes after the head keep their links; clear is what unlinks those.
      this.next = null;
      this.prev = null;
   }
}
