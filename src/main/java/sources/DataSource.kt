package sources

/** Where a [parsing.DataParser] reads its data from. */
interface DataSource
