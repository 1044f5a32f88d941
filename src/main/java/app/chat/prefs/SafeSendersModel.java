/*
 * Table model for the safe-senders page, backed by a list of TrustedSource rows shown in one
 * editable email column. loadRows fills the list off the Swing thread and swaps it in under the
 * model's lock. removeRow keeps each removed row in deletedRows so SaveTask can mark it in the
 * database. addRow appends a blank row and sets pendingFocus; the next getValueAt on the last row
 * clears that flag and starts editing the new cell.
 */
package app.chat.prefs;

import com.uvc.database.ResultSetInterface;
import com.uvc.gui.MessageDialog;
import com.uvc.gui.table.ColumnSpec;
import com.uvc.utils.LocaleUtils;
import com.uvc.validation.EmailValidator;

import app.mail.ops.MessageSecurityQuery;
import app.messenger.ui.TrustedSource;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

class SafeSendersModel extends AbstractTableModel {
	final SafeSendersPanel panel;
	
	/**
	 * One column whose header comes from the panel bundle's "Email" key.
	 */
	final ColumnSpec columns[];
	
	/**
	 * Replaced as a whole by loadRows; every element is a TrustedSource.
	 */
	ArrayList rows;
	ArrayList deletedRows;
	
	/**
	 * Set by addRow and cleared by the first getValueAt call for the last row.
	 */
	private boolean pendingFocus = false;
	
	SafeSendersModel(SafeSendersPanel panel) { 
		this.panel = panel;
		
		columns = new ColumnSpec[] {		
			new ColumnSpec(null, panel.bundle.getString("Email"), 100, 10, true)
		};
		
		rows = new ArrayList();
		deletedRows = new ArrayList();
	}
	
	synchronized TrustedSource getRow(int i) {
		return (TrustedSource)rows.get(i);
	}

	/**
	 * The row goes into deletedRows before it is removed, so the save step can still find its id.
	 */
	synchronized void removeRow(int i) {
		deletedRows.add(rows.get(i));
		rows.remove(i);
		
		fireTableRowsDeleted(i, i);
	}

	synchronized void addRow() {
		TrustedSource newTrustedSource;
		
		if (rows.size() > 0) {
			TrustedSource ts = (TrustedSource)rows.get(rows.size() - 1);
			newTrustedSource = new TrustedSource(0, 0, 0, 0, "", 0);
			rows.add(newTrustedSource);
		}
		else {
			//add first row
			newTrustedSource = new TrustedSource(0, 0, 0, 0, "", 0);
			rows.add(newTrustedSource);
		}
		
		// The new row is the last one, so its index is size - 1; with 3 rows before, size is 4 and
		// index 3 is selected.
		int row = rows.size();
		
		//add new row to the end of the list and begin editing
		pendingFocus = true;
		
		// pendingFocus must already be true here: the insert event makes the table repaint, and
		// rendering the new last row in getValueAt is what starts editing.
		fireTableRowsInserted(row - 1, row - 1);
		
    	//select after insert
		panel.table.setRowSelectionInterval(row - 1, row - 1);
    	
    	//scroll new row into view
    	Rectangle r = panel.table.getCellRect(row - 1, 0, false);  
    	if (r != null) {
    		panel.table.scrollRectToVisible(r); 
    	}
	}
	
	@Override
	public int getRowCount() {
		// Guards against a null list so the count is 0 instead of throwing.
		return rows == null ? 0 : rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}
	
	@Override
	  public String getColumnName(int index) {	    
	    // The ColumnSpec's toString is used as the header text.
	    return columns[index].toString();
	}
	
	@Override
	public Class getColumnClass(int c) {
		// The class comes from row 0's value; on an empty table getValueAt returns "", so the
		// column is treated as String.
		return getValueAt(0, c).getClass();
	}

	@Override
	public boolean isCellEditable(int _row, int _col) {
		return true;
	}
	
	@Override
	synchronized public Object getValueAt(int _row, int _col) {
		int count = getRowCount();
		
		// Out-of-range rows yield "" instead of throwing, which getColumnClass relies on when
		// there are no rows.
		if (_row < 0 || _row >= count) {
			return "";
		}
		
		//test if we need to have pending focus on the new row
		if (_row == count - 1 && pendingFocus) {
			// Cleared before scheduling so later repaints do not start editing again.
			pendingFocus = false;
				
			// Deferred so editing starts after the current paint finishes; count is the row count
			// captured at this call.
			SwingUtilities.invokeLater(() -> {
				panel.table.editCellAt(count - 1, 0);
				
				//focus and select all text
				//the table creates and holds the editing component
				Component comp = panel.table.getEditorComponent(); 
				comp.requestFocus();
				
				if (comp instanceof JTextField) {
					((JTextField)comp).selectAll();
				}
			});
		}
		
		TrustedSource ts = (TrustedSource)rows.get(_row);
		
		switch(_col) {
			case 0: //email
				return ts.toString();
				
			default:
				return "";
		}
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Setting enabled marks the row as touched, even if the new value is rejected; SaveTask
		// skips stored rows whose enabled is false.
		TrustedSource ts = (TrustedSource)rows.get(rowIndex);
		ts.enabled = true;
		
		switch(columnIndex) {			
			case 0: { //email
				// An empty value is accepted so the entry can be cleared; an invalid address
				// leaves the name unchanged and shows an error. A 120-character value is cut to
				// its first 100 characters.
				if ((value.toString().length() == 0) || EmailValidator.getInstance().isValid(value.toString())) {
					ts.name = value.toString();
					
					if (ts.name.length() > 100) {
						ts.name = ts.name.substring(0, 100);
					}
				}
				else {
					MessageDialog.show(panel, LocaleUtils.getString("Invalid_Email._Please_check_and_try_again..."), 
							LocaleUtils.getString("Error"), 0, true);		
				}

				break;
			}
		}
	}
	
	/**
	 * Called from LoadTask on a background thread; keeps only rows whose type is 0.
	 */
	int loadRows(boolean syncRules) {
		ResultSetInterface rs;
		ArrayList newRows = new ArrayList();

		rs = new MessageSecurityQuery(1, 
				panel.application.getGlobalPool().getUserIDCode(), panel.application).execute();
		
		// With no result set the new list stays empty, so the table shows no rows.
		if (rs != null) {
			while(rs.moveNext()) {
				TrustedSource ts = TrustedSource.fromResultSet(rs);
				
				if (ts != null && ts.type == 0) {
					newRows.add(ts);
				}
			}
			
			rs.close();
		} //end if (rs != null)
		
		//synchronization required for all additions
		synchronized (this) {
			// The swap happens under the model's lock, so the synchronized readers see either the
			// old list or the new one, never a partial list.
			rows = newRows;
		}
		
		return 1;
	}
}
