import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.Channel;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * This class is How Player Store the items they gets.
 *
 *
 */
public class Inventory implements ManagedObject, Serializable {
	private static final long serialVersionUID = 1L;
	public static final String MESSAGE_CHARSET = "UTF-8";
	
	// Used for bind the NameTag of the Inventory
	protected static final String INVENTORY_BIND_PREFIX = "Inventory.";
	
	// Name and basic Attribution for attributes
	private String name;
	private int totalItems; // the total amount of items in the inventory
	private int capacity;  // the maximum amount of items that can be added in
	
	// Class variables
	private static final Logger logger = Logger.getLogger(Inventory.class.getName());
	private final HashMap<String, ManagedReference<InventoryItem>> items = 
		new HashMap<String, ManagedReference<InventoryItem>>();
	// Provides the ability to communicate with all player in the planet
	protected ManagedReference<Channel> channelRef;
	
	
	/** Constructor Utility
	 * @param String name - name of the Inventory
	 * */
	public Inventory(String name) {
		// Marks this object as changed so its new state is written back when the current task
		// commits.
		DataManager dataMgr = AppContext.getDataManager();
		dataMgr.markForUpdate(this);
	
		this.name = name;
		this.totalItems = 0;
	}
	
	/** Use this function to get the reference to the Inventory
	 * @return Inventory
	 *  */
	public static Inventory getInventory()
	{
			// Looks up the object bound under the bare prefix. The data manager throws if nothing
			// is bound there, and the cast fails if the bound object is not an Inventory.
			return (Inventory) AppContext.getDataManager().getBinding(INVENTORY_BIND_PREFIX);
	}
		
	public boolean putItemToInventory(InventoryItem newItem)
	{
		DataManager dataMgr = AppContext.getDataManager();
		dataMgr.markForUpdate(this);
		if (addItem(newItem) == true)
			return true;
		else 
			return false;
	}
	
	public InventoryItem getItemFromInventory(InventoryItem oldItem)
	{
		DataManager dataMgr = AppContext.getDataManager();
		dataMgr.markForUpdate(this);
		
		System.out.print("Now removing.....\n");
		return null;
	}
	
	/** This function checks if the inventory is empty */
	public boolean isEmpty()
	{
		// This uses the counter, not the items map, so it reflects only what has been counted in
		// totalItems.
		if (totalItems == 0)
			return true;
		else
			return false;
	}
	
	/** This function check if the amount of item is full */
	public boolean isFull()
	{
		// Capacity starts at 0, so until setMaxItems is called an empty inventory counts as full
		// and addItem refuses every item.
		if (totalItems == capacity)
			return true;
		else
			return false;
	}
	
	/**This function adds an Inventory item to the mapping for items.
	 * @param InventoryItem item; returns true if can be added + done*/
	
	public boolean addItem(InventoryItem item)
	{
		// Create an object to dataManager and reference
		DataManager dataMgr = AppContext.getDataManager();
		// The reference is created before the capacity check, so it exists even when the item is
		// refused.
		dataMgr.createReference(item);
		// Check if the items are full or not
		if (isFull())
		{
			System.out.print("This inventory is full!");
			return false;
		}
		else
		{
			items.put(item.name, dataMgr.createReference(item));
			totalItems++;
			return true;
		}
	}
	
	public boolean removeItem(InventoryItem item)
	{
		// check to make sure if inventory is not empty
		if (isEmpty())
			return false;
		else
		{
			
			return false;
		}

	}
	
	public boolean hasItem(String iname)
	{
		if (items.containsKey(iname))
			return true;
		else
			return false;
	}
	
	public InventoryItem getItem(String itemName)
	{
		// This throws NullPointerException when no entry has that name, so call hasItem first.
		return items.get(itemName).get();
	}
	
	public int getInventorySize(Inventory inventory)
	{
		// The argument is not read; this returns this inventory's capacity.
		return capacity;
	}
	
	public String getInventoryName()
	{
		return name;
	}
	
	public void setMaxItems(int maxItems)
	{
		// Any int is accepted. isFull tests for exact equality with totalItems, not for greater
		// than or equal.
		capacity = maxItems;
	}
	
	public int getMaxItems()
	{
		return capacity;
	}
	
}
