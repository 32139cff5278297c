/*
 * Holds references that link a paste TextField, its adapter item, a view item and a ContentWindow
 * controller. bind and bindController keep their first values until those are cleared.
 * bindListener swaps in a new adapter and clears the field and view, and unbind clears the
 * controller and field.
 */
import javax.microedition.lcdui.TextField;

/**
 * Holds the paste field, its adapter item, the target view and the controller.
 */
final class FieldBinding {
	public ContentWindow controller = null;
	TransparentItem pasteAdapter = null;
	TextField pasteField = null;
	TransparentItem view = null;

	/**
	 * A second bind is ignored while pasteField is set.
	 */
	void bind(TextField pasteField, TransparentItem pasteAdapter, TransparentItem view){
		if(this.pasteField != null) {
			return;
		}
		this.pasteAdapter = pasteAdapter;
		this.pasteField = pasteField;
		this.view = view;
	}
	
	void bindListener(TransparentItem pasteAdapter) {
		if(pasteField != null) {
		}
		this.pasteAdapter = pasteAdapter;
		this.pasteField = null;
		this.view = null;
	}
	
	void bindController(ContentWindow c){
		if(controller != null) {
			return;
		}
		controller = c;
	}
	
	void unbind(){
		if(controller != null){
			controller = null;
			pasteField = null;
		}
	}
}
