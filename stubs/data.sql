-- Demo data: the back office's catalogue, staff and one customer. Loaded after schema.sql by stubs/Launcher.scala.
INSERT INTO store (id, name) VALUES (1, 'Acme Supply'), (2, 'Acme Outlet');
INSERT INTO app_variable (name, var_value) VALUES
  ('com.elneren.rcc.store.front.page', '<p>Tools, hardware and supplies, shipped from Springfield.</p>'),
  ('com.elneren.rcc.store.contact.email', 'shop@acme.test');
INSERT INTO browse_category (id, store_id, name, sort) VALUES (1, 1, 'Hand Tools', 1), (2, 1, 'Garden', 2), (3, 2, 'Clearance', 1);
INSERT INTO product (id, name, description, is_active, is_sell_by_web, is_shipping_applied, is_sold_separately) VALUES
  (1, 'Claw Hammer', 'A 16 oz steel claw hammer with a fibreglass handle.', TRUE, TRUE, TRUE, FALSE),
  (2, 'Screwdriver Set', 'Six screwdrivers, flat and Phillips.', TRUE, TRUE, TRUE, FALSE),
  (3, 'Garden Hose', 'Rubber garden hose.', TRUE, TRUE, TRUE, FALSE),
  (4, 'Pruning Shears', 'Bypass pruning shears for branches up to 2 cm.', TRUE, TRUE, TRUE, FALSE),
  (5, 'Workshop Crate', 'A wooden crate that ships on its own pallet.', TRUE, TRUE, TRUE, TRUE),
  (6, 'Weed Killer', 'Concentrated weed killer; sold to registered customers only.', TRUE, TRUE, TRUE, FALSE),
  (7, 'Chainsaw Chain', 'Replacement chain, at most two per order.', TRUE, TRUE, TRUE, FALSE),
  (8, 'Gift Card', 'An emailed gift card: nothing to ship.', TRUE, TRUE, FALSE, FALSE),
  (9, 'Shop Counter Display', 'Sold in the shop only.', TRUE, FALSE, TRUE, FALSE);
INSERT INTO product_browse_category (product_id, browse_category_id) VALUES
  (1, 1), (2, 1), (5, 1), (7, 1), (8, 1), (9, 1), (3, 2), (4, 2), (6, 2), (4, 3);
INSERT INTO product_unit (id, product_id, name, price, inventory) VALUES
  (1, 1, 'Each', 12.50, 100), (2, 2, 'Set', 24.00, 50), (3, 3, '15 m', 19.99, 40), (4, 3, '30 m', 34.99, 20),
  (5, 4, 'Each', 15.00, 3), (6, 5, 'Each', 80.00, 10), (7, 6, '1 l', 9.95, 30), (8, 7, 'Each', 21.00, 25),
  (9, 8, '$25', 25.00, 1000), (10, 9, 'Each', 150.00, 2);
INSERT INTO script (id, source) VALUES
  (1, 'function isVisitorRequired() { return true; } function check(quantity) { return null; }'),
  (2, 'function isVisitorRequired() { return false; } function check(quantity) { return quantity > 2 ? "restriction.max.two" : null; }');
INSERT INTO product_restriction (product_id, script_id) VALUES (6, 1), (7, 2);
INSERT INTO coupon (id, code, amount) VALUES (1, 'SAVE5', 5.00), (2, 'SAVE10', 10.00);
INSERT INTO image_preset (id, name, width, height) VALUES (1, 'Logo', 240, 80), (2, 'Category', 200, 200);
INSERT INTO order_source (id, name) VALUES (1, 'web');
INSERT INTO country (id, code, name, is_address_discrete) VALUES (1, 'US', 'United States', TRUE), (2, 'CA', 'Canada', TRUE),
  (3, 'IE', 'Ireland', FALSE);
INSERT INTO region (id, country_id, code, name, tax_rate) VALUES (1, 1, 'IL', 'Illinois', 0.0625), (2, 1, 'OR', 'Oregon', 0),
  (3, 2, 'ON', 'Ontario', 0.13), (4, 2, 'QC', 'Quebec', 0.14975);
-- staff: an active user with an account (password staffpass) and an inactive one (password staffpass)
INSERT INTO visitor (id, email, first_name, last_name, phone) VALUES (1, 'admin@acme.test', 'Ada', 'Admin', '555-0100'),
  (2, 'former@acme.test', 'Fred', 'Former', '555-0101'),
  (3, 'jane@example.test', 'Jane', 'Buyer', '555-0123');
INSERT INTO account (visitor_id, salt, enc_password) VALUES
  (1, 'Ab3dE6gH', 'cad6572e6162c5072e8b80777ac58680a44df08468c370a08a99d3d385483c37'),
  (2, 'Kp9LmN4s', '29d0ebfc107848531f6c797eaacdfad07169ff298c326f8e8acca36fd81b3556'),
  -- the customer (password customer1)
  (3, 'Xy7wQ2rT', 'd129faf8d3a796ae36935da6a92c9e21103f01271f9c79e5cbeb386c75dfdd32');
INSERT INTO staff_user (email, is_active) VALUES ('admin@acme.test', TRUE), ('former@acme.test', FALSE);
INSERT INTO address (id, visitor_id, first_name, last_name, line1, city, region_id, postal_code, country_id) VALUES
  (1, 3, 'Jane', 'Buyer', '12 Elm Street', 'Springfield', 1, '62701', 1);
UPDATE visitor SET primary_address_id = 1 WHERE id = 3;
INSERT INTO orders (id, external_id, visitor_id, source_id, billing_address_id, shipping_address_id, shipping_plugin_id,
  item_total, discount_total, shipping_price, tax, grand_total, remote_addr) VALUES
  (1, 'demo-1', 3, 1, 1, 1, 'domestic', 25.00, 0, 7.00, 2.00, 34.00, '127.0.0.1');
INSERT INTO order_item (order_id, unit_id, quantity, price) VALUES (1, 1, 2, 12.50);
ALTER TABLE store ALTER COLUMN id RESTART WITH 100;
ALTER TABLE browse_category ALTER COLUMN id RESTART WITH 100;
ALTER TABLE product ALTER COLUMN id RESTART WITH 100;
ALTER TABLE product_unit ALTER COLUMN id RESTART WITH 100;
ALTER TABLE script ALTER COLUMN id RESTART WITH 100;
ALTER TABLE coupon ALTER COLUMN id RESTART WITH 100;
ALTER TABLE image_preset ALTER COLUMN id RESTART WITH 100;
ALTER TABLE order_source ALTER COLUMN id RESTART WITH 100;
ALTER TABLE country ALTER COLUMN id RESTART WITH 100;
ALTER TABLE region ALTER COLUMN id RESTART WITH 100;
ALTER TABLE visitor ALTER COLUMN id RESTART WITH 100;
ALTER TABLE address ALTER COLUMN id RESTART WITH 100;
ALTER TABLE orders ALTER COLUMN id RESTART WITH 100;
