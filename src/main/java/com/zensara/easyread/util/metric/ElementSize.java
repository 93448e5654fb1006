package com.zensara.easyread.util.metric;

/**
 * Stores a length together with its unit; units ending in _100 hold the value times 100.
 */
public class ElementSize {
    public enum Unit {
        Size_Unit_Px,           
        Size_Unit_Em_100,
        Size_Unit_Pecent,      
        Size_Unit_In_100,      //Inches，one inch equals 2.54 centimeters.  
        Size_Unit_Mm_100,      //Millimeters 
        Size_Unit_Cm_100,      //Centimeters
        Size_Unit_Ex_100,      //relative to the x-height of the current font
        Size_Unit_Pt,          //Points when using a 72 dpi resolution, there are 72 points per inch (72 points = 1 inch) 
        Size_Unit_Pc,          //Picas, 12 points each (6 picas = 1 inch) 
        Size_Unit_Sp
    }
    
    /**
     * Stored as short, so the constructor truncates ints outside -32768..32767.
     */
    private short m_length;
    private Unit m_unit;
    
    public ElementSize() {
        m_length = 0;
        m_unit = Unit.Size_Unit_Px;
    }
    
    /**
     * Length is cast to short; for example, 40000 wraps to -25536.
     */
    public ElementSize(int len, Unit u) {
        m_length = (short)len;
        m_unit = u;
    }
    
    public ElementSize(ElementSize es) {
        m_length = es.length();
        m_unit = es.unit();
    }

    public short length() {
        return m_length;
    }
    
    public Unit unit() {
        return m_unit;
    }

}
