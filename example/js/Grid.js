/**
 * A data grid.
 * @integrated true
 * @class bear.ui.Grid
 * @configClass bear.ui.GridConfig
 * @componentPath ui/grid
 */
bear.ui.Grid = function () {};
