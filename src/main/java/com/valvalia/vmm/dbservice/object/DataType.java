package com.valvalia.vmm.dbservice.object;

/**
 * <p>
 * Simple Oracle data type wrapper. The supported generic data types are
 * listed here and converted to Oracle data types for creating DB objects.
 *
 */
public class DataType implements com.valvalia.pm.vmm.service.summary.DataType{

    /**
     * Counter for enumVal. It is bumped by every constructor call, including those made by
     * resolveDataType for unknown codes.
     */
    private static int enumCount = 1;

    /** The integer data type */
    public static final DataType INT    = new DataType("I");
    
    /** The float data type */
    public static final DataType FLOAT      = new DataType("F");
    
    /** The string data type */
    public static final DataType STRING     = new DataType("S");
    /** Enumeration data type */
    public static final DataType ENUM       = new DataType("E");
    
    /** Date data type */
    public static final DataType DATE       = new DataType("D");
        
    /** The unique enumeration value for this data type */
    private int enumVal;
    
    /** The name of the data type*/
    private String name;
   
    /**
     * Constructor for the DataType enumeration.
     * 
     * @param name The value of the enumeration. 
     */
    private DataType(String name) {
        
        this.name = name;
        enumVal = enumCount;
        enumCount++;
    }

    /**
     * @see com.valvalia.pm.vmm.service.summary.DataType#getCode()
     */
    public String getCode() {
        return name;
    }
    
    /**
     * Returns <code>true</code> if two DataTypes are equal. 
     * Two DataTypes are equal when they have the equal enum instance data.
     *
     * @return <code>true</code> if two DataTypes are equal.
     */
    public boolean equals(DataType other) {
               
        return enumVal == other.enumVal;        
    }
    
    /** 
     * Returns the generic data type for the specified abbreviation.
     * 
     * @param dataType The data type abbreviation as a single 
     * character.
     * @return the generic data type for the specified abbreviation.
     */
    public static DataType resolveDataType(String dataType) {
        
        // Convert to generic data type string.
        if (dataType.equalsIgnoreCase("I")) {
            return DataType.INT;
        } else if (dataType.equalsIgnoreCase("F")) {
            return DataType.FLOAT;
        } else if (dataType.equalsIgnoreCase("S")) {
            return DataType.STRING;            
        } else if (dataType.equalsIgnoreCase("E")) {
        	return DataType.ENUM;
        } else if (dataType.equalsIgnoreCase("D")) {
        	return DataType.DATE;
        }
        
        // This consumes the next enum number. After the five constants it gets 6, then 7, and so
        // on.
        return new DataType("UNKNOWN");
    }   
    
    public String toString() {
        return name;
    }

    public int toInt() {
        
        return enumVal;
    }
}
