package mellevex.tables;

import java.util.Properties;

/** Display properties of a table (rights, back parameters ...), handed to the field types when cells are drawn. */
public class TableProperties extends Properties
{
}
