-- Seed of the stub server's listings part (ListingsHandler): categories and pearls.
CREATE TABLE category (id INT PRIMARY KEY, parent INT NOT NULL, name_en VARCHAR, name_de VARCHAR, name_zh VARCHAR);
INSERT INTO category VALUES
(1, 0, 'Food', 'Essen', '美食'),
(2, 1, 'Cafes', 'Cafés', '咖啡馆'),
(3, 1, 'Restaurants', 'Restaurants', '餐厅'),
(4, 0, 'Culture', 'Kultur', '文化'),
(5, 4, 'Museums', 'Museen', '博物馆');

CREATE TABLE pearl (id INT PRIMARY KEY, type INT NOT NULL, category INT NOT NULL, title VARCHAR NOT NULL,
	details VARCHAR NOT NULL, country VARCHAR NOT NULL, city VARCHAR NOT NULL, phone VARCHAR NOT NULL,
	email VARCHAR NOT NULL, views INT NOT NULL, photos VARCHAR NOT NULL);
INSERT INTO pearl VALUES
(1, 1, 2, 'Corner Cafe', 'Coffee and cake by the park.', 'United States', 'Boston', '+1 617 555 0101', 'corner@example.com', 12, 'cafe1.png,cafe2.png'),
(2, 2, 3, 'Harbour Grill', 'Fish from the morning boats.', 'United States', 'Boston', '', '', 3, 'grill1.png'),
(3, 1, 5, 'Science Museum', 'Three floors of experiments.', 'United States', 'Chicago', '+1 312 555 0199', '', 40, ''),
(4, 2, 2, 'Kaffeehaus am Kanal', 'Breakfast all day.', 'Germany', 'Berlin', '+49 30 5550123', 'kanal@example.com', 7, 'kanal1.png'),
(5, 1, 5, 'Stadtmuseum', 'The history of the city.', 'Germany', 'Berlin', '', 'museum@example.com', 21, ''),
(6, 2, 3, 'Biergarten Nord', 'Long tables under chestnut trees.', 'Germany', 'Munich', '', '', 5, ''),
(7, 1, 2, 'Tea House', 'Green tea and dumplings.', 'China', 'Shanghai', '+86 21 5550 1234', '', 9, '');
