/*
 * Represents one row of a LineLayout form as form items. The constructor creates the text item and
 * appends it, then records its position in itemIndex. appendContent updates the image and text,
 * inserts or deletes items at itemIndex, and returns the net item change so the caller can shift
 * later rows. switchWith moves this row's items to another row's position and shifts that row's
 * index, and setCustomMode swaps the text item's type in place on the current Form.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

class ItemLine implements ChannelData{
	public LineLayout form=null;
	private int lineHeight=0;
	private int defaultLayout=0;
	public Item imageItem=null;
	private Item labelItem=null;
	public Item textItem=null;
	/**
	 * Position of this row's first item in the form; it stays -1 until the constructor appends.
	 */
	private int itemIndex=-1;
	private boolean customMode=true;
	
	
	
	
	
	public ItemLine(LineLayout form,int lineHeight,boolean customMode){
		this.lineHeight=lineHeight;
		this.form=form;
		this.customMode=customMode;
	
		if(labelItem!=null){
			setItemFont(labelItem,FringMidlet.getSmallFont());
			labelItem.setLayout(FringMidlet.getItemLayout());
		}
	
		// In custom mode the text item is a TouchableForm that draws the image itself.
		if(this.customMode)
			textItem=new TouchableForm(FringMidlet.getItemLabel(), " ",this);
		else
			textItem=new StringItem(FringMidlet.getItemLabel(), " ");
		
		
	
		defaultLayout=FringMidlet.getDefaultLayout();
		
	
		// A width of -1 leaves the width unlocked, and the height is set 3 px below the font
		// height.
		if(FringMidlet.isShortItemHeights()){
			
			if(labelItem!=null){
			labelItem.setPreferredSize(-1,FringMidlet.getSmallFont().getHeight()-3);
			}
				
			textItem.setPreferredSize(-1,FringMidlet.getCustomFont().getHeight()-3);
	
		}
	
		
		setItemFont(textItem,FringMidlet.getCustomFont());
		textItem.setLayout(FringMidlet.getItemLayout());
		itemIndex=form.appendItem(textItem);
		
	}
	
	
	
	
	
	
	/**
	 * Does nothing when the mode is unchanged. It scans the current Form, which must be a Form,
	 * stopping once both items are found. Label, text, font and layout are copied so that the new
	 * item keeps them. When the text item is not on screen, only the flag changes.
	 */
	public void setCustomMode(boolean customMode) {
		if(customMode==this.customMode) return;
		
		Form screen=(Form)FringMidlet.display.getCurrent();
		
        int idx=-1;
        int imageIdx=-1;
        
        int count=0;
        
        for(int i=0;count<2&&i<screen.size();i++){
        	if(screen.get(i)==this.textItem){
        		idx=i;
        		count++;
        	}else if(screen.get(i)==imageItem){
        		imageIdx=i;
        		count++;
        	}
        }
       
        String label=textItem.getLabel();
        String text=getItemText(textItem);
        Font font=getItemFont(textItem);
        int layout=textItem.getLayout();
        
       this.customMode=customMode;
       
        if(idx!=-1){
	        if(this.customMode){
	        	TouchableForm lac=new TouchableForm(label,text,this);
		      lac.setFont(font);
		      lac.setLayout(layout);
	        	textItem=lac;
	        	
	        }else{
	        	StringItem item= new StringItem(label,text);
	        	item.setFont(font);
	        	item.setLayout(layout);
	        	textItem=item;
	        }
        }
       
       
        if(idx!=-1){
        screen.delete(idx);
        screen.insert(idx,this.textItem);
        }
      
	}





	/**
	 * In custom mode the image lives in the text item; otherwise it lives in imageItem.
	 */
	public Image getImage() {
		if(customMode){
			
			return ((ImageTextItem)textItem).getImage();
		}else{
			return ((ImageItem)imageItem).getImage();
		}
	}


	private void setImage(Image image) {
	if(customMode){
			
			((ImageTextItem)textItem).setImage(image);
		}else{
			((ImageItem)imageItem).setImage(image);
		}
		
	}

	/**
	 * Any Item that is not a TouchableForm is cast to StringItem, so other types throw
	 * ClassCastException.
	 */
	private String getItemText(Item i){
		if(i instanceof TouchableForm){
			return ((TouchableForm)i).getText();
		}else{
		return ((StringItem)i).getText();
		}
	}
	
	private void setItemText(Item i, String text){
		if(i instanceof TouchableForm){
			 ((TouchableForm)i).setText(text);
		}else{
		((StringItem)i).setText(text);
		}
	}
	
	private void setItemFont(Item i, Font font){
		if(i instanceof TouchableForm){
			( (TouchableForm)i).setFont(font);
		}else{
		((StringItem)i).setFont(font);
		}
		
	}
	
	private Font getItemFont(Item i){
		
	
		if(i instanceof TouchableForm){
		return ( (TouchableForm)i).getFont();
		}else{
		return	((StringItem)i).getFont();		
		}
		
	}
	
	/**
	 * The layout value is applied as a background color, and only to a TouchableForm.
	 */
	private void setItemLayout(Item i, int layout){
		if(i instanceof TouchableForm){
			((TouchableForm)i).setBackgroundColor(layout);
		}
	}
	
	
	/**
	 * Other item types are left unchanged.
	 */
	private void setItemFlag(Item i, boolean flag){
		if(i instanceof TouchableForm){
			((TouchableForm)i).setDividerVisible(flag);
		}else
		if(i instanceof BooleanItem){
			((BooleanItem)i).setFlag(flag);
		}
	}

	// returns the number of items inserted into the form minus the number removed
	public int appendContent(Image image,String label,String text,String subtext,Image color,Image subImage, boolean disabled){
		
		
		
		
		int totalWidth=FringMidlet.getContentWidth();
		
		int numElements=0;
		int numRemoved=0;
	
		int usedWidth=0;
		
		
		// Includes inner padding, so a 16 px image with 2 px padding uses 18 px.
		int imgWidth=image==null?0:image.getWidth()+FringMidlet.getInnerPadding();
		int imgHeight=image==null?0:image.getHeight();
		
		setImage(image);
		
		
		usedWidth+=imgWidth;
		
	
		if(labelItem!=null){
			if(label!=null){
				if(labelItem.getLabel().equals("")){
					labelItem.setLabel(label);
					form.insertItem(itemIndex+numElements,labelItem);
					numElements++;
				}
				usedWidth+=FringMidlet.getCustomFont().stringWidth(label);					
			}else{
				if(!labelItem.getLabel().equals("")){
					form.deleteItem(itemIndex+numElements);
					numRemoved++;
					labelItem.setLabel("");
				}
			}
		
			if(!labelItem.getLabel().equals("")&&!labelItem.getLabel().equals(label)){
				labelItem.setLabel(label);
			}
		
			labelItem.setLayout(FringMidlet.getItemLayout());
		}
		final int regWidth=(totalWidth-usedWidth);		
	
		// Fit mode resizes only when the preferred width differs, while fixed mode always resizes.
		if(FringMidlet.isFitTextWidth()){
			if(textItem.getPreferredWidth()!=(totalWidth-imgWidth)){
				textItem.setPreferredSize(regWidth,this.lineHeight-1);
			}
		}
		
		if(FringMidlet.isFixedTextWidth()){
			textItem.setPreferredSize(regWidth,this.lineHeight-1);
		}
		
		// Text is inserted at itemIndex plus items already inserted, and a null text removes it,
		// so each case adjusts the returned count.
		if(text!=null){
			if(getItemText(textItem)==null){
				setItemText(textItem,text);
				form.insertItem(itemIndex+numElements,textItem);
				numElements++;
			}
			usedWidth+=FringMidlet.getCustomFont().stringWidth(text);		
		}else{
			if(getItemText(textItem)!=null){
				form.deleteItem(itemIndex+numElements);
				numRemoved++;
			setItemText(textItem, (String)null);
			}
		}
		
		
	
		// Text that differs from the current text is stored with one leading space.
		if(getItemText(textItem)!=null&&!getItemText(textItem).equals(text)&&text!=null){
			setItemText(textItem, new String(" "+text));
		}
		

		textItem.setLayout(FringMidlet.getItemLayout());
		
		
		// One insertion returns 1 and one removal returns -1.
		return numElements-numRemoved;
	}





	public int getItemIndex() {
	return itemIndex;
	}


	public void shiftIndex(int i) {
		itemIndex+=i;
		
	}


	/**
	 * Each moved item adds +1 to switchType when the target lies before this row and -1 otherwise.
	 * dataRef is shifted by that total, and this row's itemIndex moves one step toward the target.
	 */
	public void switchWith(ChannelData dataRef) {
		if(dataRef==null)
			throw new NullPointerException("ITTline:swith: given line is NULL");
	
	
		
		int dataInsertion=dataRef.getItemIndex();
		
		int numElements=0;
		int switchType=0;
		

		// In custom mode the image is drawn by the text item, so only a separate imageItem moves.
		if(!customMode&&getImage()!=null){			
			form.deleteItem(itemIndex);
			form.insertItem(dataInsertion,imageItem);
			numElements+=(dataInsertion<itemIndex)?1:0;
			switchType+=(dataInsertion<itemIndex)?1:-1;
			
		}
	
	
		
		
		if(labelItem!=null&&labelItem.getLabel()!=""){			
		
			form.deleteItem(itemIndex+numElements);
			form.insertItem(dataInsertion+numElements,labelItem);	
		
			numElements+=(dataInsertion<itemIndex)?1:0;
			switchType+=(dataInsertion<itemIndex)?1:-1;
			
		}
		
		if(getItemText(textItem)!=null){
			
		
		
			form.deleteItem(itemIndex+numElements);
			form.insertItem(dataInsertion+numElements,textItem);
		
			
			
		
			switchType+=(dataInsertion<itemIndex)?1:-1;
		}
	
		
		itemIndex+=(dataInsertion<itemIndex)?-1:1;
		
		
		dataRef.shiftIndex(switchType);
	
	
		
	}





	public boolean isFixed() {
		return false;
	}


	/**
	 * Layout and flag are applied to the text item before the content update.
	 */
	public int appendContentWithFlags(Image image, String label, String text,
			String subtext, Image color, Image subImage, boolean disabled,
			boolean flag, int layout) {
		setItemLayout(textItem,layout);
		setItemFlag(textItem,flag);
		return appendContent( image, label, text, subtext, color, subImage,  disabled);
	}




}
