import com.sun.sgs.app.AppContext;
import com.sun.sgs.app.DataManager;
import com.sun.sgs.app.ManagedObject;
import com.sun.sgs.app.ManagedReference;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * This class defines the inventory items for the players.
 * 
 */
public class InventoryItem implements ManagedObject, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	// Logger to accomodate the inventory
	private static final Logger logger = 
		Logger.getLogger(InventoryItem.class.getName());

	
	public static final String MESSAGE_CHARSET = "UTF-8";
	
	// Prefix used to bind the items by name
	protected static final String INVENTORYITEM_BIND_PREFIX = "InventoryItem.";
	
	private ManagedReference<InventoryItem> itemRef = null;
	
	// Attributes of the items, along with basic values to create an item
	public int number = 0;
	public String name = "";
	public String belongTo;
	public String imageFileName = "";
	public String description = "";
	public final int ITEMMAX = 20;
	
	/** Constructor. Creates an new item with amount 0 and name given
	 * 
	 * @param String name; name of the item */
	public InventoryItem(String name) {
		// Initialize Managed Objects, Reference, etc...
		DataManager dataMgr = AppContext.getDataManager();
		// Marks the new item as changed so the assignments below are stored when the task commits.
		dataMgr.markForUpdate(this);
		
		// Initializes the values 
		number = 0;
		this.name = name;
		this.belongTo = "";
		
		// Initializes the reference
		itemRef = AppContext.getDataManager().createReference(this);
		// The binding key is the prefix plus the item name. A second item with the same name
		// replaces the earlier binding, and a null name binds as "InventoryItem.null".
		AppContext.getDataManager().setBinding(INVENTORYITEM_BIND_PREFIX + this.name, this);
	}
	
	/** Constructor. Creates a new items with given name, amount, and tag name
	 * @param String name - name of the item, int number - amount of the items
	 * 					String tagName - tag the item belongs to
	 *  */
	public InventoryItem(String name, int number, String tagName) {
		// Initialize Managed Objects, Reference, etc
		DataManager dataMgr = AppContext.getDataManager();
		dataMgr.markForUpdate(this);
		
		// Initializes the values 
		this.number = number;
		this.name = name;
		this.belongTo = tagName;
		
		// Initializes the reference
		itemRef = AppContext.getDataManager().createReference(this);
		AppContext.getDataManager().setBinding(INVENTORYITEM_BIND_PREFIX + this.name, this);
	}
	
	public int AddQuantity(int increase_number)
	{
		// Any int is added, including negatives, and the new count is returned. For example, 3
		// plus 5 stores and returns 8.
		return number = number + increase_number;
	}
	
	public void SetTotal(int t)
	{
		number =  t;
	}
	

	public void SetTag(String tagName)
	{
		belongTo = tagName;
	}
	
	public boolean Use() {
		// This fails without changing the count when it is below 1. Otherwise it consumes one: a
		// count of 1 returns true and leaves 0, and the next call returns false.
		if(number<1)
			return false;
		number--;
		System.out.printf("--->>> Use [Item:%s], not left %d.\n", name, number);
		return true;
	}
	
	public ManagedReference<InventoryItem> setRef() {
		// Both constructors already create the reference, so this normally returns the existing
		// one.
		if(itemRef==null)
			itemRef = AppContext.getDataManager().createReference(this);
		return itemRef;
	}
	
	public ManagedReference<InventoryItem> getRef() {
		return itemRef;
	}
}
