package com.lorvatix.schb.unam;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.JRendererLabel;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.renderer.StringValues;

/**
 * Replaces the contents of a {@linkplain javax.swing.JTable} with a
 * {@linkplain javax.swing.JCheckBox} when a {@code Boolean} value is provided.
 *
 * @see com.lorvatix.schb.unam.Descriptor
 */
public class CheckBoxProvider extends LabelProvider
{
	/**
	 * Custom checkbox renderer.
	 */
	private CustomRenderer ren = (CustomRenderer) this.rendererComponent;
	
	/**
	 * Uses an empty {@linkplain org.jdesktop.swingx.renderer.StringValue} as
	 * the converter and centered alignment.
	 */
	public CheckBoxProvider()
	{
		this(null);
	}
	
	/**
	 * Uses centered alignment.
	 * @param stringValue converter of various object types to <code>String</code>.
	 */
	public CheckBoxProvider(StringValue stringValue) 
	{
		this(stringValue, JLabel.CENTER);
	}

	/**
	 * @param stringValue converter of various object types to <code>String</code>.
	 * If <code>null</code>, a default converter is used.
	 * @param alignment horizontal alignment, defined by SwingConstants.
	 */
	public CheckBoxProvider(StringValue stringValue, int alignment) 
	{
		// With no converter, StringValues.EMPTY leaves the label text blank, so a Boolean cell
		// shows only the checkbox.
		super(stringValue == null ? StringValues.EMPTY : stringValue, alignment);
	}

	@Override
	protected void format(CellContext context) 
	{
		super.format(context);
		// One renderer paints every cell, so the checkbox visibility must be set on each call.
		// Non-Boolean cells hide it and show the label text.
		if(context.getValue() instanceof Boolean)
		{
			ren.checkbox.setVisible(true);
			ren.checkbox.setSelected(Boolean.TRUE.equals(context.getValue()));
		}
		else
			ren.checkbox.setVisible(false);
	}
	
	/**
	 * Creates the custom renderer.
	 * @return The custom renderer instance.
	 */
	@Override
	protected JLabel createRendererComponent()
	{
		// The superclass constructor calls this. The ren field is assigned from rendererComponent
		// afterwards, when field initializers run, so ren is never null in format.
		return new CustomRenderer();
	}
	
	private class CustomRenderer extends JRendererLabel 
	{
		/**
		 * The generic checkbox.
		 */
		private JCheckBox checkbox;

		/**
		 * Creates a new <tt>CustomRenderer</tt>.
		 */
		public CustomRenderer()
		{
			checkbox = new JCheckBox();
			
			this.add(checkbox);
			checkbox.setLocation(0, 0);
			// Transparent, so the label's background, such as the selection colour, shows through.
			checkbox.setOpaque(false);
		}

		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			super.setBounds(x, y, width, height);
			// The checkbox is resized to fill the cell whenever the bounds change. It does not
			// wait for a normal layout pass.
			doLayout();
		}

		@Override
		public void doLayout()
		{
			checkbox.setSize(this.getWidth(), this.getHeight());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setHorizontalAlignment(int alignment)
		{
			super.setHorizontalAlignment(alignment);
			// May be called by the superclass constructor before the checkbox exists.
			if (checkbox != null)
				checkbox.setHorizontalAlignment(alignment);
		}
	}
}
