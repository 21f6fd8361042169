/**
 * Doubly linked list node. A list is a head node (id -1) whose next is the first entry.
 */
public final class ListNode {

  int id;
  ListNode prev;
  ListNode next;

  ListNode(int id) {
    this.id = id;
  }

  /**
   * Nodes from this one to the end, this one included.
   */
  int count() {
    int count = 0;
    for (ListNode node = this; node != null; node = node.next) {
      count++;
    }
    return count;
  }

  /**
   * The first node from this one on with that id, or null.
   */
  ListNode find(int id) {
    for (ListNode node = this; node != null; node = node.next) {
      if (node.id == id) {
        return node;
      }
    }
    return null;
  }

  /**
   * Appends a node with that id at the end of the list and returns it.
   */
  ListNode add(int id) {
    ListNode last = this;
    while (last.next != null) {
      last = last.next;
    }
    ListNode node = new ListNode(id);
    node.prev = last;
    last.next = node;
    return node;
  }

  /**
   * Unlinks this node from its list.
   */
  void remove() {
    if (prev != null) {
      prev.next = next;
    }
    if (next != null) {
      next.prev = prev;
    }
    prev = null;
    next = null;
  }
}
