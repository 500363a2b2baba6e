/*
 * Keeps one owner's items in two tables: ItemTable maps each item name to a managed reference, and
 * TagTable maps each tag name to an ordered list of item names. Each item's belongTo field names
 * the tag list that holds it, so moving, deleting or retagging an item must update both the item
 * and the lists. The "All" tag is created at construction, cannot be removed by DeleteTag, and
 * takes in items from deleted tags. Adding a name that already exists raises its quantity instead
 * of creating a second item.
 */
import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the inventory items for the players, grouped by tags.
 * 
 * 
 */
public class InventoryManager implements ManagedObject, Serializable {

	private static final long serialVersionUID = 1L;

	// Logger to accomodate the inventory
	private static final Logger logger = Logger.getLogger(InventoryManager.class
			.getName());

	public static String BINDING = "InventoryManager.";

	protected static final String BIND_PREFIX = "InventoryManager.";

	private boolean initialized = false;

	// Attributes of the items, along with basic values to create an item
	public final int MAX_CAPACITY = 400;

	// Data Structure Variables
	private HashMap<String, ArrayList<String>> TagTable; // Each Tag's ItemList
	private HashMap<String, ManagedReference<InventoryItem>> ItemTable; // ALL

	// Characteristics and Informations
	private int totalItems = 0;
	private int totalItemTypes = 0;
	private int totalTags = 0;
	private String ownerName = "";

	/**
	 * Constructor. Creates an new inventory manager
	 * 
	 */
	public InventoryManager(String ownerName) {
		if (this.initialized == false) {
			// Initialize Tables
			TagTable = new HashMap<String, ArrayList<String>>();
			ItemTable = new HashMap<String, ManagedReference<InventoryItem>>();

			// Initialize NOT Assigned Items List
			ArrayList<String> tempList = new ArrayList<String>();
			// The "All" list holds items with no other tag; AddItem files new items here and
			// DeleteTag moves items here.
			TagTable.put("All", tempList);

			this.initialized = true;
		}
	}

	/**
	 * Returns true only when the item exists and had a quantity of at least 1. For example, with
	 * number 1 the first call drops it to 0 and returns true; the next call gets false from Use
	 * and deletes the item, so later calls fail the containsKey check.
	 */
	public boolean UseItem(String itemName) {
		if (ItemTable.containsKey(itemName) != true) {
			return false;
		} else {
			boolean ret = ItemTable.get(itemName).get().Use();
			if (ret == false) {
				DeleteItem(itemName);
				return false;
			}
			return true;
		}
	}

	/**
	 * AddItem("gem", 3) followed by AddItem("gem", 2) leaves one item with number 5; the first
	 * call also makes a new InventoryItem, which binds itself in the data manager under its name.
	 */
	public InventoryItem AddItem(String itemName, int addedQuantity) {
		if (ItemTable.containsKey(itemName) == true) {
			ItemTable.get(itemName).get().AddQuantity(addedQuantity);
			return ItemTable.get(itemName).get();
		} else {
			InventoryItem newItem = new InventoryItem(itemName, addedQuantity,
					"All");
			newItem.setRef();

			ItemTable.put(itemName, newItem.getRef());
			if (TagTable.get("All").contains(itemName) != true) {
				TagTable.get("All").add(itemName); // Add the new item at the end
													// of the list.
			}
			return newItem;
		}
	}

	public InventoryItem AddItemWithTag(String itemName, int addedQuantity,
			String tagName) {

		if (TagTable.containsKey(tagName) != true) {
			CreateTag(tagName);
		}

		// An existing item keeps its current tag, and tagName is ignored for it, although the tag
		// was still created above.
		if (ItemTable.containsKey(itemName) == true) {
			ItemTable.get(itemName).get().number += addedQuantity;
			return ItemTable.get(itemName).get();
		}

		InventoryItem newItem = new InventoryItem(itemName, addedQuantity,
				tagName);
		ItemTable.put(itemName, newItem.getRef());

		// Add New Item To Tag
		if (TagTable.get(tagName).contains(itemName) != true) {
			TagTable.get(tagName).add(itemName); // Add the new item at the end
													// of the list.
			System.out.printf("Tags %s have:", tagName);
			for (int i = 0; i < TagTable.get(tagName).size(); i++)
				System.out.printf("[%s], ", TagTable.get(tagName).get(i));
			return newItem;
		} else
			return newItem;

	}

	/**
	 * Returns false when the name is unknown or when the item's belongTo tag is no longer in
	 * TagTable; in that second case the item stays in ItemTable.
	 */
	public boolean DeleteItem(String itemName) {
		if (ItemTable.containsKey(itemName) != true) {
			return false;
		} else {
			InventoryItem item = ItemTable.get(itemName).get();

			String tagName = item.belongTo;
			if (TagTable.containsKey(tagName) == true) {
				ItemTable.remove(itemName);
				TagTable.get(tagName).remove(itemName);
			} else
				return false;
		}
		return true;

	}

	/**
	 * A name that is not in ItemTable makes ItemTable.get return null, so the following get()
	 * throws NullPointerException.
	 */
	public InventoryItem GetItem(String itemName) {
		return ItemTable.get(itemName).get();
	}

	public boolean SetItemTotal(String itemName, int total) {
		boolean flag;

		flag = ItemTable.containsKey(itemName);

		if (flag == true)
			ItemTable.get(itemName).get().SetTotal(total);

		return flag;
	}

	/**
	 * Needs both the item and the new tag to exist. If the item is already listed under the new
	 * tag, only belongTo is set; otherwise it is removed from its old list and appended to the new
	 * one.
	 */
	public boolean ItemSetTag(String itemName, String newTagName) {

		if (ItemTable.containsKey(itemName) == true
				&& TagTable.containsKey(newTagName) == true) {
			if (TagTable.get(newTagName).contains(itemName) == true) {
				ItemTable.get(itemName).get().SetTag(newTagName);
				return true;
			}
			String oldTag = ItemTable.get(itemName).get().belongTo;

			TagTable.get(oldTag).remove(itemName);
			ItemTable.get(itemName).get().SetTag(newTagName);
			TagTable.get(newTagName).add(itemName);
			System.out.printf("OldTag have:");
			for (int i = 0; i < TagTable.get(oldTag).size(); i++)
				System.out.printf("%s,", TagTable.get(oldTag).get(i));
			System.out.printf("\nNewTag have:");
			for (int i = 0; i < TagTable.get(newTagName).size(); i++)
				System.out.printf("%s,", TagTable.get(newTagName).get(i));
			System.out.printf("\n");
			return true;
		}

		return false;
	}

	public String CreateTag(String tagName) {
		if (TagTable.containsKey(tagName) == true)
			return tagName;

		ArrayList<String> itemList = new ArrayList<String>();
		TagTable.put(tagName, itemList);

		return tagName;
	}

	/**
	 * Walks the list backward, resetting each item's tag and appending its name to "All"; for
	 * example, [a, b] appends b and then a.
	 */
	public boolean DeleteTag(String tagName) {
		if (TagTable.containsKey(tagName) != true || tagName.equals("All") == true)
			return false;

		ArrayList<String> itemList = TagTable.get(tagName);
		for (int i = itemList.size() - 1; i >= 0; i--) {
			InventoryItem tempItem = ItemTable.get(itemList.get(i)).get();
			tempItem.SetTag("All");
			TagTable.get("All").add(itemList.get(i));
		}
		itemList.clear();
		TagTable.remove(tagName);
		return true;

	}

	/**
	 * Returns TagTable's live key view, so later tag changes show through it.
	 */
	public Set<String> GetAllTags() {
		return TagTable.keySet();
	}

	/**
	 * Builds a new set of references for the tag's names, so changes to the set do not alter the
	 * tables.
	 */
	public Set<ManagedReference<InventoryItem>> GetAllItemsInTag(String tagName) {
		Set<ManagedReference<InventoryItem>> itemSet = 
			new HashSet<ManagedReference<InventoryItem>>();
		
		ArrayList<String> itemList = TagTable.get(tagName);
		for (int i = 0; i < itemList.size(); i++)
			itemSet.add(ItemTable.get(itemList.get(i)));
		return itemSet;
	}

	public void logThis(String message) {
		logger.log(Level.INFO, message);
	}

}
